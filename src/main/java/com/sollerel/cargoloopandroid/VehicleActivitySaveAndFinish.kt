/*
 * Awaits checkToSaveLocationVIN, then returns an OK result and closes the activity.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity

internal suspend fun VehicleActivity.saveAndFinish(){
    this.checkToSaveLocationVIN()
    this.setResult(Activity.RESULT_OK)
    this.finish()
}
