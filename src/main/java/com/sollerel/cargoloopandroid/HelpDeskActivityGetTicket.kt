/*
 * Reloads one help-desk ticket from the server and redraws only that row; a null result leaves the
 * list unchanged.
 */
package com.sollerel.cargoloopandroid

import androidx.recyclerview.widget.RecyclerView
import classlib.ITicketView

suspend fun HelpDeskActivity.getTicketAndRefresh(ticketID: Int, index: Int) {
    app.let { app ->
        ITicketView.get(ticketID, true, app.cookie)?.ticket?.let {
            tickets[index] = it
            findViewById<RecyclerView>(R.id.ticketsView).adapter!!.apply { notifyItemChanged(index) }
        }
    }
}
