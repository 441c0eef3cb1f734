/*
 * Saves the notes, then loads the next vehicle unless the last is showing.
 */
package com.sollerel.cargoloopandroid

internal fun VehicleActivity2.saveAndGoNext(){
    this.saveDispatcherNotes()
    if (this.vehicleIndex<this.app.vehiclesTotal-1){
        this.vehicleIndex++
        this.loadVehicle()
    }
}
