/*
 * Shows a login dialog that prefills the username and password from encrypted preferences, checks
 * the trimmed input, and calls IUser.tryLogin inside a coroutine. On success it stores the user
 * and cookie on the CargoLoop application object, saves changed credentials, clears cached list
 * filters in the default preferences, dismisses itself and notifies the host activity through
 * LoginDialogListener. onAttach must run before onCreateDialog because it sets app and listener,
 * which the dialog and its click handler use.
 */
package com.sollerel.cargoloopandroid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import classlib.IUser
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// A simple dialog to get authentication from user
class LoginDialog : DialogFragment() {
	/**
	 * MainScope dispatches on the main thread, so the code after tryLogin returns can update the
	 * label and dismiss the dialog directly.
	 */
	private val scope = MainScope()
	private lateinit var activityContext: Context

	lateinit var app: CargoLoop
	lateinit var listener: LoginDialogListener

	interface LoginDialogListener {
		fun onLoginDialogAction(dialog: DialogFragment)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		activityContext = context
		app = (context.applicationContext as CargoLoop)

		// Verify that the host activity implements the callback interface
		try {
			// A host that does not implement the interface fails this cast, and the exception is
			// rethrown with a message naming the host context.
			listener = context as LoginDialogListener
		} catch (e: ClassCastException) {
			throw ClassCastException(("$context must implement LoginDialogListener"))
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val activity: FragmentActivity = activity ?: throw IllegalStateException("Activity cannot be null")

		val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

		// Get the layout inflater
		val inflater = requireActivity().layoutInflater

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		val view: View = inflater.inflate(R.layout.dialog_login, null)

		val usernameText: EditText = view.findViewById(R.id.usernameText)
		val passwordText: EditText = view.findViewById(R.id.passwordText)
		val messageLabel = view.findViewById<TextView>(R.id.messageLabel)
		// The same key and preferences file are used to read the saved credentials here and to
		// write new ones after a successful login.
		val masterKey: MasterKey = MasterKey.Builder(app)
			.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
			.build()
		val encryptedSharedPreferences = EncryptedSharedPreferences.create(
				app,
				CargoLoop.SecretPreferencesName,
				masterKey,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
		)

		// Check for previously saved credentials and prefill the fields
		var storedUser = ""
		var storedPassword = ""
		// Only the username key is checked, so if a username exists without a password the
		// password field is prefilled with the empty default.
		if (encryptedSharedPreferences.contains("username")) {
			storedUser = encryptedSharedPreferences.getString("username", "")!!
			storedPassword = encryptedSharedPreferences.getString("password", "")!!
		}

		usernameText.setText(storedUser)
		passwordText.setText(storedPassword)
		messageLabel.text = ""
		usernameText.requestFocus()

		// Null button listeners are passed here and the real login handler is attached in the show
		// listener, so a failed check or failed login keeps the dialog open instead of closing it
		// automatically.
		builder
				.setView(view)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Login", null)

		val dialog = builder.create()

		// getButton only returns the button once the dialog is shown, which is why the click
		// handler is wired here.
		dialog.setOnShowListener {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).also {
				it.setOnClickListener {
					// Input is trimmed first, so "  bob " becomes "bob" and whitespace-only input
					// counts as empty.
					val username: String = usernameText.getText().trim().toString()
					val password: String = passwordText.getText().trim().toString()

					if (username.isEmpty()) {
						messageLabel.text = "Please enter User Name."
						usernameText.requestFocus()
					} else if (password.isEmpty()) {
						messageLabel.text = "Please enter Password."
						passwordText.requestFocus()
					} else {
						// Make sure we handle authentication inside a coroutine
						scope.launch {
							// A non-null user means success; otherwise the server error text is
							// shown, or a generic message when there is none.
							val result = IUser.tryLogin(username, password, app.deviceToken)

							if(result.user != null){
								app.user = result.user
								app.cookie = result.cookie

								// Check for equality against previous values before saving
								if (storedUser != username || storedPassword != password) {
									encryptedSharedPreferences.edit()
											.putString("username", username)
											.putString("password", password)
											.apply()
								}

								// Login successful. Reset the cached state options
								// That way, they are reloaded and the user can see updated info
								PreferenceManager.getDefaultSharedPreferences(app).edit()
										.putBoolean("AutoLogin", true)
										.remove("VehicleListVIN")
										.remove("VehicleListTerminalID")
										.remove("VehicleListStatus")
										.remove("BoxListVIN")
										.remove("BoxListTerminalID")
										.remove("BoxListStatus")
										.remove("ShipmentListVIN")
										.remove("ShipmentListTerminalID")
										.remove("ShipmentListStatus")
										.remove("LastOpenedView")
										.apply()

								// Dismissal comes after the preference writes, and the listener is
								// called last so the host already sees app.user and app.cookie set
								// and the cached filters cleared.
								dialog.dismiss()
								listener.onLoginDialogAction(this@LoginDialog)
							} else {
								if(result.error != null) {
									messageLabel.text = result.error
								}
								else{
									// Covers a result that has neither a user nor an error
									// message.
									messageLabel.setText(R.string.message_not_accessible)
								}
							}
						}
					}
				}
			}
		}

		return dialog
	}
}
