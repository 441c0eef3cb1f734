/*
 * Shows a modal dialog with up to two yes/no questions about a vehicle or box: whether the keys
 * were handed over and whether to email the client. onAttach must run before onCreateDialog,
 * because it sets the app, the context and the listener that the dialog code uses. Which questions
 * appear depends on the user's role and on what the vehicle or box already records. A keys answer
 * is saved to the server as soon as it is picked. OK checks the required answers, closes the
 * dialog and passes the chosen recipient and keys to the host activity.
 */
package com.sollerel.cargoloopandroid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import classlib.IBox
import classlib.IVehicle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VehicleDialog(val vehicle: IVehicle? = null, private val box: IBox? = null) : DialogFragment(), InfoDialog.InfoDialogListener {

    /**
     * While true, OK will not close the dialog if a visible question is unanswered; a failed keys
     * save sets it false so the user can still close.
     */
    var required = true
    lateinit var app: CargoLoop
    lateinit var activityContext: Context
    private lateinit var listener: VehicleDialogListener
    /**
     * Runs the saveKeys calls on the main thread and is cancelled in onDestroy, so a pending save
     * does not act on a destroyed dialog.
     */
    private val scope = MainScope()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activityContext = context
        app = activityContext.applicationContext as CargoLoop
        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // clearer message.
            listener = context as VehicleDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement VehicleDialogListener")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val inflater = requireActivity().layoutInflater
            val viewLayout = inflater.inflate(R.layout.dialog_vehicle, null)
            val keysView = viewLayout.findViewById<LinearLayout>(R.id.keysView)
            val keysSegmented = viewLayout.findViewById<RadioGroup>(R.id.keysSegmented)
            val keysYesButton = viewLayout.findViewById<RadioButton>(R.id.keysYesButton)
            val keysNoButton = viewLayout.findViewById<RadioButton>(R.id.keysNoButton)
            val emailView = viewLayout.findViewById<LinearLayout>(R.id.emailView)
            val emailSegmented = viewLayout.findViewById<RadioGroup>(R.id.emailSegmented)
            val emailYesButton = viewLayout.findViewById<RadioButton>(R.id.emailYesButton)
            val messageLabel = viewLayout.findViewById<TextView>(R.id.messageLabel)

            // A tag of -1 matches the cleared state, so the user's first pick differs from the tag
            // and triggers a save.
            keysSegmented.tag = -1
            keysSegmented.clearCheck()
            emailSegmented.tag = -1
            emailSegmented.clearCheck()
            messageLabel.text = ""

            // Requires a logged-in user. A transporter needs a vehicle, sees the keys question
            // unless keysByTransporter already holds unitKeys[0] or [1], and never sees the email
            // question.
            if (app.user!!.role == "Transporter") {
                if (vehicle!!.keysByTransporter == null || vehicle.keysByTransporter != IVehicle.unitKeys[0] && vehicle.keysByTransporter != IVehicle.unitKeys[1])
                    keysView.visibility = LinearLayout.VISIBLE
                else
                    keysView.visibility = LinearLayout.GONE

                emailView.visibility = LinearLayout.GONE
            } else {
                // For other roles the keys question appears only for a vehicle whose keys is not
                // yet unitKeys[0] or [1].
                if (vehicle != null && (vehicle.keys == null || vehicle.keys != IVehicle.unitKeys[0] && vehicle.keys != IVehicle.unitKeys[1]))
                    keysView.visibility = LinearLayout.VISIBLE
                else
                    keysView.visibility = LinearLayout.GONE

                // The email question appears only when a vehicle or box is given and neither given
                // one has a null or "TBD" clientEmail; for example, a vehicle with a real email
                // and a null box shows it.
                if (vehicle == null && box == null || (vehicle != null && vehicle.clientEmail == null || vehicle != null && vehicle.clientEmail == "TBD") || (box != null && box.clientEmail == null || box != null && box.clientEmail == "TBD"))
                    emailView.visibility = LinearLayout.GONE
                else
                    emailView.visibility = LinearLayout.VISIBLE
            }

            val builder = AlertDialog.Builder(it)

            // A null click listener here lets onShowListener attach the real handler, so an
            // invalid click can keep the dialog open.
            builder.setView(viewLayout).setCancelable(false).setPositiveButton("OK", null)

            val vehicleDialog = builder.create()

            // The tag holds the last stored answer, so re-checking it programmatically does not save again
            keysSegmented.setOnCheckedChangeListener { _, checkedId ->
                if (keysSegmented.tag != checkedId) {
                    scope.launch {
                        // Yes saves unitKeys[0] and No saves unitKeys[1].
                        val result = IVehicle.saveKeys(vehicle!!.id!!, IVehicle.unitKeys[if (checkedId == keysYesButton.id) 0 else 1], app.user!!.role, app.cookie)

                        // logged false means the session has ended, so the user is cleared and the
                        // app returns to its root screen; a null logged or null result counts as a
                        // failed save.
                        if (result?.logged != null && !result.logged) {
                            vehicleDialog.dismiss()
                            app.user = null
                            app.navigateToRoot(activityContext)
                        } else if (result?.logged == null) {
                            required = false
                            val infoDialog = InfoDialog(null, R.string.message_not_accessible)

                            infoDialog.show(requireActivity().supportFragmentManager, null)

                            // Restores the previously stored answer, or no selection when there is
                            // none; the tag is set before check, so the change this causes is not
                            // saved again.
                            val tag = if (vehicle.keys == IVehicle.unitKeys[0])
                                keysYesButton.id
                            else if (vehicle.keys == IVehicle.unitKeys[1])
                                keysNoButton.id
                            else
                                -1

                            keysSegmented.tag = tag
                            keysSegmented.check(tag)
                        }
                    }
                }
            }

            vehicleDialog.setOnShowListener {
                val positiveButton = vehicleDialog.getButton(AlertDialog.BUTTON_POSITIVE)

                positiveButton.setOnClickListener {
                    // Blocks closing only while required is true and a visible question has no
                    // selection.
                    if (required && (keysView.visibility == LinearLayout.VISIBLE && keysSegmented.checkedRadioButtonId == -1 || emailView.visibility == LinearLayout.VISIBLE && emailSegmented.checkedRadioButtonId == -1)) {
                        messageLabel.text = "Please answer the question."
                        return@setOnClickListener
                    }
                    else {
                        // Keys are reported only when that question is shown and answered.
                        val keys = if (keysView.visibility == LinearLayout.VISIBLE && (keysSegmented.checkedRadioButtonId == keysYesButton.id || keysSegmented.checkedRadioButtonId == keysNoButton.id)) IVehicle.unitKeys[if (keysSegmented.checkedRadioButtonId == keysYesButton.id) 0 else 1] else null
                        // The box's email takes priority over the vehicle's; the visibility rule
                        // above ensures it is neither null nor "TBD".
                        val recipient = if (emailView.visibility == LinearLayout.VISIBLE && emailSegmented.checkedRadioButtonId == emailYesButton.id) (if (box != null) box.clientEmail!! else vehicle!!.clientEmail!!) else null

                        vehicleDialog.dismiss()
                        listener.onVehicleDialogAction(this, recipient, keys)
                    }
                }
            }

            vehicleDialog
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    interface VehicleDialogListener {
        fun onVehicleDialogAction(dialog: DialogFragment, recipient: String?, keys: String?)
    }

    /**
     * Closing the info dialog needs no further action.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) {
    }
}
