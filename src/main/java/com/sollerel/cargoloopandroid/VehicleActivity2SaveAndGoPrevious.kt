/*
 * Saves the notes, then loads the previous vehicle unless the first is showing.
 */
package com.sollerel.cargoloopandroid

internal fun VehicleActivity2.saveAndGoPrevious(){
    this.saveDispatcherNotes()
    if (this.vehicleIndex>0)
    {
        this.vehicleIndex--
        this.loadVehicle()
    }
}
