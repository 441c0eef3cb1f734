/*
 * Replaces the activity's connections with units fetched for a type and search text, then redraws
 * the list, so its adapter must already exist.
 */
package com.sollerel.cargoloopandroid

import classlib.IHelpDeskConnection

suspend fun HelpDeskTicketActivity.getUnits(unitType: String, search: String){
    IHelpDeskConnection
        .getList(2, unitType, search, app.cookie)
        .let {
            connections.clear()
            connections.addAll(it)
            connectionsView!!.adapter!!.notifyDataSetChanged()
        }
}
