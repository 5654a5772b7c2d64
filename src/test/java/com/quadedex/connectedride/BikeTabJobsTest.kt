/*
 * Drives the bike tab of the dashboard through Robolectric: each test seeds `server` with bike
 * "1001" and a stored login, launches the app, then taps rows and buttons and waits for the
 * expected fragment. The helpers build on each other. `bikeTab` seeds the server and opens the
 * dashboard, `openRow` taps a row of the tab's list, and `users` and `connectedRide` open those
 * screens and wait until they are ready. Assertions compare the shown text with values read back
 * from `server` and from `Singleton`, which the app fills as replies arrive. Server state that the
 * first screen must reflect is set before `launch`; later changes show up only after a refresh or
 * on a newly opened screen.
 */
package com.quadedex.connectedride

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.activities.MainActivity
import com.quadedex.connectedride.fragments.components.InviteUserFragment
import com.quadedex.connectedride.fragments.components.PopoverDisconnectBikeFragment
import com.quadedex.connectedride.fragments.components.PopoverRemoveUserFragment
import com.quadedex.connectedride.fragments.components.WarrantyProvisionsFragment
import com.quadedex.connectedride.fragments.components.WebViewFragment
import com.quadedex.connectedride.fragments.dashboard.BikeTabFragment
import com.quadedex.connectedride.fragments.dashboard.ProfileTabFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.BikeInformationFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.ConnectedRideFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.NoSubscriptionMenuPopOverFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.ServiceFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.UserFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.UsersFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.fragments.popovers.PopoverChangeCRFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideAllInclusiveFormFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideConfirmationFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.NoSubscriptionFragment
import com.quadedex.connectedride.helpers.Singleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rideservice.RideServiceStandIn
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

class BikeTabJobsTest : AppTest() {

    /**
     * Subscribes "1001" with the given plan type, stores a login holding "1001" plus any
     * `otherBins`, and returns the dashboard that the launched main activity leads to; the
     * subscription exists on the server before the login is stored.
     */
    private fun bikeTab(type: Int = RideServiceStandIn.BASIC, otherBins: List<String> = emptyList()): DashboardActivity {
        server.subscribe("1001", type)
        storeLogin(bins = listOf("1001") + otherBins)
        return dashboard(launch().get())
    }

    /**
     * Taps a row of the bike tab's list by position, using the constants on `BikeTabFragment`, so
     * the tests follow the menu's own order.
     */
    private fun openRow(activity: DashboardActivity, row: Int) =
        tab<BikeTabFragment>(activity).requireView().findViewById<ListView>(R.id.lvBikeTabs).clickRow(row)

    @Test
    fun bikeInformationListsTheSixFacts() {
        val activity = bikeTab()
        openRow(activity, BikeTabFragment.BIKE_INFORMATION)
        val list = waitForScreen<BikeInformationFragment>(activity).requireView().findViewById<ListView>(R.id.lvBikeInformation)
        // Each row view is built fresh from the adapter with `getView`, not taken from the list's
        // children, so rows outside the visible area are read as well.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.footTextView).text.toString() }
        // The creation date is formatted with the same day-month-year pattern the screen uses,
        // taken from the server's own timestamp, so the expected text needs no fixed date.
        val created = SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(server.bike("1001").createdAt)
        // The order is fixed: mileage first, the creation date last; the mileage keeps its decimal
        // here (1234.9).
        assertEquals(listOf("1234.9", "12", "Stadsfiets", "1001", "Accu 500Wh", created), rows)
        assertEquals("Kilometerstand", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.headTextView).text.toString())
    }

    @Test
    fun serviceShowsDaysOrHidesMaintenanceAndOpensWarranty() {
        // Sets both a maintenance distance and a date before launch, so the service screen opens
        // with its maintenance block in place.
        server.bike("1001").apply { maintenanceDistance = 5000; maintenanceDate = RideServiceStandIn.daysFromNow(21) }
        val activity = bikeTab()
        openRow(activity, BikeTabFragment.SERVICE)
        val service = waitForScreen<ServiceFragment>(activity)
        // A date 21 days ahead is expected to read "20 dagen", so the shown count is one below the
        // offset passed to `daysFromNow`.
        assertEquals("20 dagen", service.text(R.id.numberOfDays))
        service.click(R.id.warrantyItem)
        val warranty = waitForScreen<WarrantyProvisionsFragment>(activity)
        // The long text loads after the screen opens; `ifEmpty { null }` keeps `waitFor` polling
        // until the server's document has arrived.
        assertEquals(server.documents["warranty-provisions"], waitFor { warranty.text(R.id.longText).ifEmpty { null } })
        assertEquals("Garantiebepalingen", warranty.text(R.id.tvTopBar))

        // the dashboard refreshes the bike every minute
        server.bike("1001").maintenanceDistance = null
        // Advances the main looper clock by 61 seconds, just past one minute, so the periodic
        // refresh fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Waits until the refreshed bike in `Singleton` has lost its threshold, so the service
        // screen reopened below is built from the refreshed data.
        waitFor("the refreshed bike") { Singleton.bike?.maintenance_threshold == null }
        warranty.onBackPressed()
        openRow(activity, BikeTabFragment.SERVICE)
        // With no maintenance distance the whole maintenance container is gone, not merely
        // emptied.
        assertEquals(View.GONE, waitForScreen<ServiceFragment>(activity).requireView().findViewById<View>(R.id.maintenanceContainer).visibility)
    }

    /**
     * Opens the users screen and waits for it; the type argument of `waitForScreen` is inferred
     * from the return type.
     */
    private fun users(activity: DashboardActivity): UsersFragment {
        openRow(activity, BikeTabFragment.USERS)
        return waitForScreen(activity)
    }

    /**
     * Polls until the RecyclerView has bound a holder for that adapter position, since holders
     * exist only after layout, then returns its item view.
     */
    private fun userRow(users: UsersFragment, position: Int) =
        waitFor("user row $position") { users.requireView().findViewById<RecyclerView>(R.id.rvUsers).findViewHolderForAdapterPosition(position) }.itemView

    @Test
    fun ownerInvitesAndRemovesAUser() {
        val activity = bikeTab()
        val users = users(activity)
        // Row 0 is the logged-in rider, shown with the owner role.
        assertEquals(activity.getString(R.string.owner), userRow(users, 0).findViewById<TextView>(R.id.role).text.toString())
        users.click(R.id.addUser)
        val invite = waitForScreen<InviteUserFragment>(activity)
        invite.type(R.id.emailOrPhoneText, "piet@example.com")
        invite.click(R.id.continueAction)
        // Submitting the invite shows this toast and adds the invitee as row 1, with the entered
        // address in the name field and the invited role.
        assertEquals("Gebruiker is uitgenodigd", waitFor { toast() })
        val invited = userRow(users, 1)
        assertEquals("piet@example.com", invited.findViewById<TextView>(R.id.fullName).text.toString())
        assertEquals(activity.getString(R.string.invited), invited.findViewById<TextView>(R.id.role).text.toString())

        invited.performClick()
        waitForScreen<UserFragment>(activity).click(R.id.deactivateUser)
        // Drops the invitee's link on the server before confirming, so the removal fails; the app
        // is expected to return to `UserFragment` with both users still in `Singleton`.
        val piet = server.bike("1001").links.removeAt(1)
        waitForScreen<PopoverRemoveUserFragment>(activity).click(R.id.continueAction)
        waitFor("the refused removal") { top(activity) is UserFragment }
        assertEquals(2, Singleton.bike?.users?.size)
        // Puts the link back so the second attempt succeeds.
        server.bike("1001").links.add(piet)
        waitForScreen<UserFragment>(activity).click(R.id.deactivateUser)
        waitForScreen<PopoverRemoveUserFragment>(activity).click(R.id.continueAction)
        // The invite toast may still be the latest one, so it is filtered out until the removal
        // toast appears.
        assertEquals("Gebruiker is verwijderd", waitFor { toast()?.takeIf { it != "Gebruiker is uitgenodigd" } })
        assertEquals(listOf("sanne@example.com"), Singleton.bike?.users?.map { it.email })
        // Only the owner's link is left on the server.
        assertEquals(1, server.bike("1001").links.size)
    }

    @Test
    fun ownerDisconnectsTheBike() {
        // A second bin "1002" is stored with the login so that, after disconnecting "1001", the
        // app lands on the bike list holding just that bike.
        val activity = bikeTab(otherBins = listOf("1002"))
        users(activity).click(R.id.deactivateVyberID)
        // Disconnecting takes two confirmations: the popover's continue button, then the positive
        // button of the AlertDialog that Robolectric records as the latest dialog.
        waitForScreen<PopoverDisconnectBikeFragment>(activity).click(R.id.continueAction)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForScreen<BikesFragment>(activity)
        assertEquals(listOf("1002"), Singleton.bikes.map { it.bin })
        // The server keeps no link for "1001" afterwards.
        assertTrue(server.bike("1001").links.isEmpty())
    }

    @Test
    fun userWhoIsNotTheOwnerSeesNoButtonsAndOpensNoUser() {
        // Builds a bike owned by another rider: that rider is linked first, then the login's rider
        // is linked with `owner = false`, all before launch.
        server.addRider("eigenaar@example.com", "geheim123")
        server.link("1001", "eigenaar@example.com")
        server.subscribe("1001", RideServiceStandIn.BASIC)
        storeLogin()
        server.link("1001", "sanne@example.com", owner = false)
        val activity = dashboard(launch().get())
        val users = users(activity)
        assertEquals(View.GONE, users.requireView().findViewById<View>(R.id.addUser).visibility)
        assertEquals(View.GONE, users.requireView().findViewById<View>(R.id.deactivateVyberID).visibility)
        // The other row, position 1, carries the plain user role.
        assertEquals(activity.getString(R.string.user), userRow(users, 1).findViewById<TextView>(R.id.role).text.toString())
        // For a non-owner, tapping a row opens nothing; the check runs right after the click, with
        // no wait.
        userRow(users, 0).performClick()
        assertTrue(top(activity) is UsersFragment)

        users.onBackPressed()
        openRow(activity, BikeTabFragment.CONNECTED_RIDE)
        val connectedRide = waitForScreen<ConnectedRideFragment>(activity)
        // The subscription card appears only once the bike data is loaded, so the test waits for
        // it before checking that the change button stays hidden for a non-owner.
        waitFor("the subscription") { connectedRide.requireView().findViewById<View>(R.id.cvCurrentSubscription).visibility == View.VISIBLE }
        assertEquals(View.GONE, connectedRide.requireView().findViewById<View>(R.id.btnChangeSubscription).visibility)
    }

    /**
     * Opens the Connected Ride screen and waits for the current-subscription card to become
     * visible, the sign that the bike has been refreshed; callers then read its fields directly.
     */
    private fun connectedRide(activity: DashboardActivity): ConnectedRideFragment {
        openRow(activity, BikeTabFragment.CONNECTED_RIDE)
        val fragment = waitForScreen<ConnectedRideFragment>(activity)
        waitFor("the refreshed bike") { fragment.requireView().findViewById<View>(R.id.cvCurrentSubscription).visibility == View.VISIBLE }
        return fragment
    }

    @Test
    fun connectedRideShowsSubscriptionAndSendsChangeOrCancel() {
        val activity = bikeTab(RideServiceStandIn.ALL_INCLUSIVE)
        val fragment = connectedRide(activity)
        assertEquals("Connected Ride® All Inclusive", fragment.text(R.id.tvSubscription))
        // Expected texts are built from the server's subscription with the same date pattern and
        // passed through the app's own string resources, so the checks follow the resource
        // wording.
        val until = SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(server.bike("1001").subscription!!.end)
        assertEquals(activity.getString(R.string.validUntil, until), fragment.text(R.id.tvValidUntil))
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.cvRoadsideAssistance).visibility)
        assertEquals(activity.getString(R.string.insuranceNumber, server.bike("1001").subscription!!.insuranceNumber), fragment.text(R.id.tvInsuranceNumber))

        fragment.click(R.id.btnChangeSubscription)
        val popover = waitForScreen<PopoverChangeCRFragment>(activity)
        // Option two is picked before continuing; the server is then expected to record a "cancel"
        // request.
        popover.requireView().findViewById<View>(R.id.tvOptionTwo).performClick()
        popover.click(R.id.continueAction)
        assertEquals("Uw verzoek is verstuurd", waitFor { toast() })
        assertEquals("cancel", server.bike("1001").subscription!!.requested)
    }

    @Test
    fun connectedRideOffersUpgradesWithPriceAndMoreInfo() {
        val activity = bikeTab(RideServiceStandIn.BASIC)
        val fragment = connectedRide(activity)
        // On the basic plan the basic card is hidden and the all-inclusive upgrade is offered.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.cvBasic).visibility)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.rlAllInclusive).visibility)
        // The price arrives after the screen opens; polling waits for non-empty text and expects
        // "12.50".
        assertEquals("12.50", waitFor { fragment.text(R.id.tvPrice).ifEmpty { null } })
        fragment.click(R.id.btnSelectAllIncluive)
        // Each option opens its own next screen; going back returns to the same Connected Ride
        // fragment, so the next button is clicked on it.
        waitForScreen<ConnectedRideAllInclusiveFormFragment>(activity).onBackPressed()
        fragment.click(R.id.btnSelectBasic)
        waitForScreen<ConnectedRideConfirmationFragment>(activity).onBackPressed()
        fragment.click(R.id.btnMoreInfo)
        val web = waitForScreen<WebViewFragment>(activity)
        assertEquals("Allianz", web.text(R.id.tvTopBar))
    }

    /**
     * Stores a login with bin "1001" but never subscribes it, launches the main activity and taps
     * the first bike, leaving the caller on the screen for a bike without a subscription.
     */
    private fun noSubscription(): MainActivity {
        storeLogin(bins = listOf("1001"))
        val activity = launch().get()
        tapBike(waitForScreen(activity), 0)
        return activity
    }

    @Test
    fun bikeWithoutSubscriptionContinuesToConnectedRide() {
        val activity = noSubscription()
        val fragment = waitForScreen<NoSubscriptionFragment>(activity)
        assertEquals("Stadsfiets", fragment.text(R.id.bikeModel))
        fragment.click(R.id.continueAction)
        val connectedRide = waitForScreen<ConnectedRideFragment>(activity)
        // Coming from that screen, Connected Ride shows the upgrade cards, the basic one included.
        waitFor("the upgrade cards") { connectedRide.requireView().findViewById<View>(R.id.cvBasic).visibility == View.VISIBLE }
    }

    @Test
    fun noSubscriptionMenuOpensProfileDisconnectsOrLogsOut() {
        val activity = noSubscription()
        waitForScreen<NoSubscriptionFragment>(activity).click(R.id.btnOptions)
        // Menu rows are picked by the constants on `NoSubscriptionMenuPopOverFragment`.
        waitForScreen<NoSubscriptionMenuPopOverFragment>(activity).requireView().findViewById<ListView>(R.id.listView)
            .clickRow(NoSubscriptionMenuPopOverFragment.PROFILE)
        val profile = waitForScreen<ProfileTabFragment>(activity)
        assertEquals("Sanne de Vries", profile.text(R.id.tvTopBar))
        // Back from the profile returns to the no-subscription screen; the menu has to be opened
        // again before the next choice.
        profile.click(R.id.ivBack)
        waitForScreen<NoSubscriptionFragment>(activity).click(R.id.btnOptions)
        val menu = waitForScreen<NoSubscriptionMenuPopOverFragment>(activity).requireView().findViewById<ListView>(R.id.listView)
        menu.clickRow(NoSubscriptionMenuPopOverFragment.DISCONNECT_VYBER)
        // After backing out of the disconnect popover, the test clicks the same `menu` list again
        // to log out.
        waitForScreen<PopoverDisconnectBikeFragment>(activity).onBackPressed()
        menu.clickRow(NoSubscriptionMenuPopOverFragment.LOGOUT)
        waitForScreen<StartFragment>(activity)
        // Logging out clears the stored token.
        assertNull(storedToken())
    }
}
