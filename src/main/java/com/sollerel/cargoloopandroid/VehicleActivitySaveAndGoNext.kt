/*
 * Awaits checkToSaveLocationVIN, then loads the next vehicle unless the last is showing.
 */
package com.sollerel.cargoloopandroid

internal suspend fun VehicleActivity.saveAndGoNext(){
    this.checkToSaveLocationVIN()
    if (this.vehicleIndex<this.app.vehiclesTotal-1){
        this.vehicleIndex++
        this.loadVehicle()
    }
}
