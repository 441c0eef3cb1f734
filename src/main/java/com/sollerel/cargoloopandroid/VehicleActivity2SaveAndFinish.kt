/*
 * Saves the dispatcher notes first, then returns an OK result and closes.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity

internal fun VehicleActivity2.saveAndFinish(){
    this.saveDispatcherNotes()
    this.setResult(Activity.RESULT_OK)
    this.finish()
}
