/*
 * Builds and runs a dialog that creates a new unit at a chosen terminal: a box keyed only by
 * tracking number, or a vehicle keyed by lot number with a VIN and a unit type. onAttach takes the
 * host as the result listener and the application object, which must be attached before
 * onCreateDialog runs. onCreateDialog builds the form and wires the Create button once the dialog
 * is shown, and the save runs in a coroutine on the main scope. A camera scan comes back through
 * onActivityResult and fills the tracking or VIN field, and a successful save hands the new id to
 * the host.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import classlib.IBox
import classlib.ITerminal
import classlib.IVehicle
import classlib.IVehicleSaveTBDResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The value "Box" gives the tracking-only form and the box save; any other value gives the vehicle
 * form with VIN and type.
 */
class VehicleNewDialog(
    val unitType: String = "Vehicle"
) : DialogFragment() {
    lateinit var activityContext: Context
    /**
     * The main scope lets the save coroutine update views directly; onDestroy cancels it together
     * with the fragment.
     */
    private val scope = MainScope()

    lateinit var app: CargoLoop
    private lateinit var lotNumberText: EditText
    private lateinit var vinNumberText: EditText
    /**
     * Kept in the same order as the terminal spinner's items, so the selected position indexes
     * straight into this list.
     */
    private lateinit var terminals: ArrayList<ITerminal>
    lateinit var listener: VehicleNewDialogListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activityContext = context
        app = context.applicationContext as CargoLoop
        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message naming the context.
            listener = context as VehicleNewDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement VehicleNewDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateDialog, with the same saved state the fragment was created with.
        closeIfRestored(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val activity: FragmentActivity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_vehicle_new, null)
        val lotNumberLabel = view.findViewById<TextView>(R.id.lotNumberLabel)
        val scanLotButton = view.findViewById<ImageButton>(R.id.scanLotButton)
        lotNumberText = view.findViewById<EditText>(R.id.lotNumberText)
        val vinNumberLayout = view.findViewById<LinearLayout>(R.id.vinNumberView)
        val scanVinButton = view.findViewById<ImageButton>(R.id.scanVinButton)
        vinNumberText = view.findViewById<EditText>(R.id.vinNumberText)
        val typeLayout = view.findViewById<LinearLayout>(R.id.typeView)
        val typeSpinner = view.findViewById<Spinner>(R.id.typeSpinner)!!
        val terminalSpinner = view.findViewById<Spinner>(R.id.terminalSpinner)!!
        val messageLabel = view.findViewById<TextView>(R.id.messageLabel)
        // Loaded each time the dialog is built, before the spinners are filled from it.
        terminals = app.getTerminals(false)
        if (unitType == "Box") {
            lotNumberLabel.text = "Tracking:"
            scanLotButton.visibility = View.VISIBLE
            // The scan click is wired only when the device reports a camera; without one the
            // button still shows but does nothing.
            if (activityContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                scanLotButton.setOnClickListener {
                    val scanIntent = Intent(activityContext, ScanActivity::class.java)
                    startActivityForResult(scanIntent, REQUEST_CODE_SCAN_VEHICLE_NEW)
                }
            }
            vinNumberLayout.visibility = View.GONE
            typeLayout.visibility = View.GONE
        } else {
            lotNumberLabel.text = "Lot #:"
            scanLotButton.visibility = View.GONE
            vinNumberLayout.visibility = View.VISIBLE
            if (activityContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                scanVinButton.setOnClickListener {
                    val scanIntent = Intent(activityContext, ScanActivity::class.java)
                    startActivityForResult(scanIntent, REQUEST_CODE_SCAN_VEHICLE_NEW)
                }
            }
            vinNumberText.setText("")
            typeLayout.visibility = View.VISIBLE
            // Type choices come from IVehicle.unitType; the save later reads the type back from
            // the same list by spinner position.
            val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, IVehicle.unitType)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            typeSpinner.adapter = adapter
            typeSpinner.setSelection(0)
        }
        lotNumberText.setText("")
        val terminalNames = terminals.map { it.name }
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, terminalNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        terminalSpinner.adapter = adapter
        var selectIndex = 0
        // Loaders start on their own terminal. For example, with terminals [id 3, id 7] and a user
        // terminalID of 7, index 1 is chosen; an id not in the list leaves index 0.
        if (app.user!!.role == "Loader" && app.user!!.terminalID != null) {
            val index = terminals.indexOfFirst { it.id == app.user!!.terminalID }
            if (index != -1) {
                selectIndex = index
            }
        }
        terminalSpinner.setSelection(selectIndex)
        messageLabel.text = ""
        // Inflate and set the layout for the dialog
        builder.setView(view)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Create", null)
        val dialog = builder.create()
        // getButton returns the button only after the dialog is shown; replacing its click
        // listener here keeps the dialog open when input is missing or the server refuses.
        dialog.setOnShowListener { dialog ->
            val saveButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                val lotNumber = lotNumberText.text.toString().trim()
                if (lotNumber.isEmpty()) {
                    messageLabel.text = "Please enter Lot/Tracking #."
                } else {
                    val vin = vinNumberText.text.toString().trim()
                    val terminalID = terminals[terminalSpinner.selectedItemPosition].id!!
                    scope.launch {
                        var result: IVehicleSaveTBDResult?
                        if (unitType == "Box") {
                            result = IBox.saveTBD(lotNumber, terminalID, app.cookie)
                        } else {
                            // This local shadows the unitType property and holds the type name
                            // chosen in the spinner.
                            val unitType = IVehicle.unitType[typeSpinner.selectedItemPosition]
                            result = IVehicle.saveTBD(lotNumber, vin, unitType ,terminalID, app.cookie)
                        }
                        // logged false means the session is gone: the user is cleared and the app
                        // returns to its root screen. A result with exists false and a non-null id
                        // counts as created. A null result, or one missing these fields, ends in
                        // the "not accessible" message.
                        if (result?.logged != null && result.logged == false) {
                            dialog.dismiss()
                            app.user = null
                            app.navigateToRoot(activityContext)
                        } else if (result?.logged != null && result.logged == true && result.exists != null && result.exists == true) {
                            messageLabel.text = "Lot/Tracking # is already exists."
                        } else if (result?.logged != null && result.exists != null &&
                            ((result.exists == true) || (result.exists == false && result.id != null))) {
                            dialog.dismiss()
                            // The new id is passed to the host only after the dialog has been
                            // dismissed.
                            listener.onVehicleNewDialogAction(this@VehicleNewDialog, result.id!!)
                        } else {
                            messageLabel.text = "CargoLoop system is not accessible."
                        }
                    }
                }
            }
        }
        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this dialog's scan request with an OK result is used; a cancelled scan leaves the
        // fields unchanged.
        if (requestCode == REQUEST_CODE_SCAN_VEHICLE_NEW && resultCode == Activity.RESULT_OK) {
            // Retrieve the barcode/QR code read from the scan
            val vin = data?.getStringExtra("VIN")!!
            if (unitType == "Box") {
                lotNumberText.setText(vin)
            } else {
                vinNumberText.setText(vin)
            }
        }
    }

    interface VehicleNewDialogListener {
        fun onVehicleNewDialogAction(dialog: DialogFragment, newID: Int)
    }

    companion object {
        /**
         * Tags the scan request so onActivityResult can tell its result apart from other requests.
         */
        private const val REQUEST_CODE_SCAN_VEHICLE_NEW = 10
    }
}
