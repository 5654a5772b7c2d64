/*
 * Exercises the dashboard tab and its embedded items fragment through Robolectric: each test seeds
 * `server`, opens the dashboard through `subscribedDashboard`, presses controls and checks both
 * the screen and the state that reached `server` and `Singleton`. Several tests move the main
 * looper clock 61 seconds ahead to trigger the once-a-minute refresh, then poll with `waitFor`
 * until the new values show. Started intents are read from the activity's shadow and not launched,
 * so dialling and map navigation are checked by action and data only. The last test builds a
 * second `DashboardActivity` by hand to check that a refresh still pending when the activity is
 * destroyed does not replace `Singleton.bike`.
 */
package com.quadedex.connectedride

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.fragments.components.PopoverViewFragment
import com.quadedex.connectedride.fragments.dashboard.DashboardTabFragment
import com.quadedex.connectedride.fragments.dashboard.FindABikeFragment
import com.quadedex.connectedride.fragments.dashboard.TabBarFragment
import com.quadedex.connectedride.fragments.dashboard.items.DashboardBasicItemsFragment
import com.quadedex.connectedride.helpers.Singleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rideservice.RideServiceStandIn
import java.time.Duration

class DashboardJobsTest : AppTest() {

    /**
     * Subscribes the bin with the given plan, stores a login holding only that bin, and returns
     * the dashboard the launch leads to.
     */
    private fun subscribedDashboard(bin: String = "1001", type: Int = RideServiceStandIn.BASIC): DashboardActivity {
        server.subscribe(bin, type)
        storeLogin(bins = listOf(bin))
        return dashboard(launch().get())
    }

    /**
     * A battery segment counts as filled when its background drawable was inflated from the
     * positive-segment resource, which Robolectric's drawable shadow records.
     */
    private fun isSegmentFilled(view: View) = shadowOf(view.background as Drawable).createdFromResId == R.drawable.battery_positive_segment

    @Test
    fun dashboardTabShowsBikeAndSwitchesAntiTheft() {
        val activity = subscribedDashboard()
        waitForScreen<TabBarFragment>(activity)
        val tabs = findView<TabLayout>(activity.window.decorView)
        assertEquals(listOf("Dashboard", "Fiets", "Profiel"), (0 until tabs.tabCount).map { tabs.getTabAt(it)?.text.toString() })
        val dashboard = tab<DashboardTabFragment>(activity)
        assertEquals("Stadsfiets", dashboard.text(R.id.bikeModel))
        val segments = listOf(R.id.firstBatteryStep, R.id.secondBatteryStep, R.id.thirdBatteryStep, R.id.fourthBatteryStep, R.id.fifthBatteryStep)
            .map { isSegmentFilled(dashboard.requireView().findViewById(it)) }
        // Segments fill from the first: three filled and two empty for the seeded bike.
        assertEquals(listOf(true, true, true, false, false), segments)

        dashboard.click(R.id.btnAntiTheft)
        // The toggle is a round trip: the test waits until `Singleton` shows it on, then checks
        // the server flag and the visible anti-theft mode.
        waitFor("anti-theft on") { Singleton.bike?.anti_theft_enabled }
        assertTrue(server.bike("1001").antiTheft)
        assertEquals(View.VISIBLE, dashboard.requireView().findViewById<View>(R.id.antiTheftMode).visibility)
        dashboard.click(R.id.btnAntiTheft)
        waitFor("anti-theft off") { Singleton.bike?.anti_theft_enabled == false }
        assertEquals(false, server.bike("1001").antiTheft)
        // Switching off hides the indicator as INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, dashboard.requireView().findViewById<View>(R.id.antiTheftMode).visibility)
    }

    @Test
    fun killModeAsksThenSwitchesOffAndRestartsWithRefreshedBike() {
        val activity = subscribedDashboard()
        tab<DashboardTabFragment>(activity).click(R.id.killMode)
        val popover = waitForScreen<PopoverViewFragment>(activity)
        assertEquals("Fiets uitschakelen?", popover.text(R.id.popoverTitle))
        popover.click(R.id.continueAction)
        // Confirming kill mode finishes this activity and starts a new `DashboardActivity`;
        // `isFinishing` marks the restart.
        waitFor("the restart") { activity.isFinishing }
        assertTrue(server.bike("1001").killed)
        // The bike in `Singleton` already reports itself killed by the time of the restart.
        assertEquals(true, Singleton.bike?.is_killed)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun killedBikeOffersACallToSupport() {
        // Marks the bike killed before launch, so the kill button offers a call instead of
        // switching off.
        server.bike("1001").killed = true
        val activity = subscribedDashboard()
        tab<DashboardTabFragment>(activity).click(R.id.killMode)
        val popover = waitForScreen<PopoverViewFragment>(activity)
        assertEquals(activity.getString(R.string.bikeSwitchOff), popover.text(R.id.popoverTitle))
        assertEquals(activity.getString(R.string.callVyber), popover.text(R.id.continueAction))
        popover.click(R.id.continueAction)
        // Continue starts a dial intent, which Robolectric only records.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun findABikeShowsLastUpdateAndNavigates() {
        val activity = subscribedDashboard()
        tab<DashboardTabFragment>(activity).click(R.id.pin)
        val find = waitForScreen<FindABikeFragment>(activity)
        assertTrue(find.text(R.id.lastUpdate).startsWith("Laatste update was"))
        find.click(R.id.navigateToBike)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The navigation intent is a VIEW whose maps URI carries the bike's coordinates as the
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=52.0907,5.1214", intent.data.toString())
    }

    @Test
    fun findABikeWithoutLocationSaysUnknown() {
        // Without a location timestamp the last-update line shows the unknown-location string
        // instead of a time.
        server.bike("1001").locationUpdatedAt = null
        val activity = subscribedDashboard()
        tab<DashboardTabFragment>(activity).click(R.id.pin)
        assertEquals(activity.getString(R.string.locationUnknown), waitForScreen<FindABikeFragment>(activity).text(R.id.lastUpdate))
    }

    /**
     * Finds the items fragment among the dashboard tab's child fragments, polling because it is
     * added after the tab's view exists.
     */
    private fun items(activity: DashboardActivity) =
        waitFor("dashboard items") { tab<DashboardTabFragment>(activity).childFragmentManager.fragments.filterIsInstance<DashboardBasicItemsFragment>().firstOrNull() }

    /**
     * Moves the main looper 61 seconds ahead, past one refresh interval.
     */
    private fun refreshAfterAMinute() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    @Test
    fun dashboardItemsShowMileageAndMaintenanceAndRefreshEveryMinute() {
        val activity = subscribedDashboard()
        val items = items(activity)
        val digits = listOf(R.id.tvMileageCount1, R.id.tvMileageCount2, R.id.tvMileageCount3, R.id.tvMileageCount4, R.id.tvMileageCount5)
        // The digit views run from the ones place upward: the bike's 1234.9 km reads 4,3,2,1,0,
        // and after the change to "20" the first two read 0 then 2.
        assertEquals(listOf("4", "3", "2", "1", "0"), digits.map { items.text(it) })
        // Each digit view must have been laid out with a width above zero, so no digit is squeezed
        // out.
        assertTrue("each digit has room", digits.all { items.requireView().findViewById<View>(it).width > 0 })
        assertEquals("266 km", items.text(R.id.numberOfDays))

        val bike = server.bike("1001")
        bike.mileage = "20"
        // A date 95 days ahead is expected to read "3 maanden"; one day in the past reads as
        // maintenance needed at once.
        bike.maintenanceDate = RideServiceStandIn.daysFromNow(95)
        refreshAfterAMinute()
        // `takeIf` keeps polling until the refreshed text has replaced the old one.
        waitFor("the refresh") { items.text(R.id.numberOfDays).takeIf { it == "3 maanden" } }
        assertEquals(listOf("0", "2"), digits.take(2).map { items.text(it) })

        bike.maintenanceDate = RideServiceStandIn.daysFromNow(-1)
        refreshAfterAMinute()
        waitFor("maintenance due") { items.text(R.id.numberOfDays).takeIf { it == "Direct onderhoud nodig" } }
    }

    @Test
    fun dashboardItemsShowKillAndMovementPanels() {
        // Seeds a killed, armed bike with movement detected and no maintenance distance, so the
        // items show the kill and movement panels and hide maintenance.
        server.bike("1001").apply { killed = true; antiTheft = true; movementDetected = true; maintenanceDistance = null }
        val activity = subscribedDashboard()
        val items = items(activity)
        assertEquals(View.GONE, items.requireView().findViewById<View>(R.id.maintenanceContainer).visibility)
        assertEquals(View.VISIBLE, items.requireView().findViewById<View>(R.id.clKillMode).visibility)
        val movement = items.requireView().findViewById<View>(R.id.clMovementDetected)
        assertEquals(View.VISIBLE, movement.visibility)
        items.click(R.id.btnIgnoreMovement)
        // Ignoring the movement hides the panel and clears the server flag.
        waitFor("the panel to hide") { movement.visibility == View.GONE }
        assertEquals(false, server.bike("1001").movementDetected)
        items.click(R.id.callVyber)
        // The call button in the kill panel opens the same switched-off popover as the kill button
        // on a killed bike.
        assertEquals(activity.getString(R.string.bikeSwitchOff), waitForScreen<PopoverViewFragment>(activity).text(R.id.popoverTitle))
        server.bike("1001").killed = false
        refreshAfterAMinute()
        // Once the bike is no longer killed, the next refresh hides the kill panel.
        waitFor("the kill panel to hide") { items.requireView().findViewById<View>(R.id.clKillMode).visibility == View.GONE }
    }

    @Test
    fun leavingTheDashboardDropsTheRefreshInFlight() {
        server.subscribe("1001", RideServiceStandIn.BASIC)
        storeLogin(bins = listOf("1001"))
        // Goes through the main activity and taps the bike, so the dashboard is built from the
        // intent the app itself creates.
        val activity = launch().get()
        tapBike(waitForScreen(activity), 0)
        val intent = waitFor { shadowOf(activity).nextStartedActivity }
        // Keeps the bike object chosen in the list; the first refresh is recognised by
        // `Singleton.bike` becoming a different object.
        val selected = Singleton.bike
        val controller = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup()
        items(controller.get())
        val bike = waitFor("the first refresh") { Singleton.bike?.takeIf { it !== selected } }
        // Starts the next refresh, then destroys the activity while its reply may still be
        // pending.
        refreshAfterAMinute()
        controller.pause().stop().destroy()
        // The real sleep gives a reply on a background thread time to arrive; idling the main
        // looper then runs any callback it posted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Identity, not equality, shows that no later reply replaced the bike.
        assertTrue("the reply is dropped", bike === Singleton.bike)
    }
}
