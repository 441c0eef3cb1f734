package com.sollerel.cargoloopandroid

import androidx.fragment.app.Fragment

/**
 * The "Loading ..." / "Sending ..." overlay that list and detail screens show and hide through
 * R.id.progressFragment; its label is R.id.progressLabel.
 */
class ProgressFragment : Fragment(R.layout.fragment_progress)
