/*
 * Action that asks the activity to confirm a station change for this ticket.
 */
package cz.welribex.lgd.tablet

internal class RequestStationChangeAction(
    private val activity: MainActivity,
    private val ticket: StationTicket,
) : () -> Unit {
    override fun invoke(): Unit = activity.confirmStationTicket(ticket)
}
