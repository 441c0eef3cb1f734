/*
 * Awaits checkToSaveLocationVIN, then loads the previous vehicle unless the first is showing.
 */
package com.sollerel.cargoloopandroid

internal suspend fun VehicleActivity.saveAndGoPrevious(){
    this.checkToSaveLocationVIN()
    if (this.vehicleIndex>0)
    {
        this.vehicleIndex--
        this.loadVehicle()
    }
}
