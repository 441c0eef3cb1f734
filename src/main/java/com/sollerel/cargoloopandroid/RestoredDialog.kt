package com.sollerel.cargoloopandroid

import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Called from a dialog's onCreate. A copy that the system restores has lost the values the dialog
 * was built with, so it closes at once.
 */
internal fun DialogFragment.closeIfRestored(savedInstanceState: Bundle?) {
    if (savedInstanceState != null) {
        showsDialog = false
        dismiss()
    }
}
