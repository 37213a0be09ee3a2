/*
 * Authorizes the ticket and reloads the tablet, but a ticket that is no longer the pending one
 * gets releaseIdle instead.
 */
package cz.welribex.lgd.tablet

internal class ConfirmStationTicketAction(
    private val activity: MainActivity,
    private val ticket: StationTicket,
) : () -> Unit {
    override fun invoke() {
        if (activity.stationSetup.pending() != ticket) {
            activity.releaseIdle(activity.web)
            return
        }
        activity.authorizeTicket(ticket)
        activity.reloadTablet()
    }
}
