package com.quadedex.connectedride

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.activities.MainActivity
import com.quadedex.connectedride.fragments.components.PopoverManualBikeIdFragment
import com.quadedex.connectedride.fragments.dashboard.TabBarFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.AddBikeFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideAllInclusiveFormFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideConfirmationFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideSubscriptionFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.FreeConnectedRideAllInclusiveFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.FreeConnectedRideBasicFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.FreeConnectedRideFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ManualBikeIdInputFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.NoSubscriptionFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.QRScanInfoFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ScanFirstBikeFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ScanQRCodeFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.SubscriptionPersonalInformationFragment
import com.quadedex.connectedride.fragments.components.PopoverMenuFragment
import com.quadedex.connectedride.views.MenuButton
import android.widget.ListView
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.views.QuestionItems
import me.dm7.barcodescanner.zbar.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rideservice.RideServiceStandIn

class BikeJobsTest : AppTest() {

    private fun bikesScreen(vararg bins: String): Pair<MainActivity, BikesFragment> {
        storeLogin(bins = bins.toList())
        val activity = launch().get()
        return activity to waitForScreen(activity)
    }

    private fun tapBike(bikes: BikesFragment, position: Int) {
        val list = bikes.requireView().findViewById<RecyclerView>(R.id.rvBikes)
        waitFor("bike row $position") { list.findViewHolderForAdapterPosition(position) }.itemView.performClick()
    }

    @Test
    fun bikesListShowsBikesAndOpensDashboardForSubscribedBike() {
        server.subscribe("1001", RideServiceStandIn.BASIC)
        val (activity, bikes) = bikesScreen("1001")
        val row = waitFor { bikes.requireView().findViewById<RecyclerView>(R.id.rvBikes).findViewHolderForAdapterPosition(0) }.itemView
        assertEquals("1001", row.findViewById<TextView>(R.id.binNumber).text.toString())
        assertEquals("Stadsfiets", row.findViewById<TextView>(R.id.bikeModel).text.toString())
        tapBike(bikes, 0)
        val started = waitFor("the dashboard") { shadowOf(activity).nextStartedActivity }
        assertEquals(DashboardActivity::class.java.name, started.component?.className)
        assertEquals("1001", Singleton.bike?.bin)
    }

    @Test
    fun bikeWithoutSubscriptionOpensTheScreenOfItsModelsDefault() {
        val (activity, bikes) = bikesScreen("1001", "1002", "1003")
        tapBike(bikes, 0)
        waitForScreen<NoSubscriptionFragment>(activity)
        val (secondActivity, secondList) = launch().get().let { it to waitForScreen<BikesFragment>(it) }
        tapBike(secondList, 1)
        waitForScreen<FreeConnectedRideBasicFragment>(secondActivity)
        val (thirdActivity, thirdList) = launch().get().let { it to waitForScreen<BikesFragment>(it) }
        tapBike(thirdList, 2)
        assertEquals("1003", waitForScreen<FreeConnectedRideAllInclusiveFragment>(thirdActivity).bike.bin)
    }

    private fun addByNumber(bin: String): Pair<MainActivity, ManualBikeIdInputFragment> {
        storeLogin()
        val activity = launch().get()
        waitForScreen<ScanFirstBikeFragment>(activity).click(R.id.scanBike)
        val input = waitForScreen<ManualBikeIdInputFragment>(activity)
        input.type(R.id.bin, bin)
        input.click(R.id.continueAction)
        return activity to input
    }

    @Test
    fun addBikeByNumberAttachesItAndAsksPersonalInformation() {
        val (activity, _) = addByNumber("1001")
        val add = waitForScreen<AddBikeFragment>(activity)
        assertEquals("1001", add.text(R.id.bikeNumber))
        assertEquals("Stadsfiets", add.text(R.id.bikeModel))
        add.click(R.id.addBike)
        waitForScreen<SubscriptionPersonalInformationFragment>(activity)
        assertEquals(listOf("1001"), Singleton.bikes.map { it.bin })
        assertTrue(server.bike("1001").links.any { it.owner && it.rider.email == "sanne@example.com" })
    }

    @Test
    fun addedBikeWithFreeSubscriptionGoesToItsOffer() {
        val (activity, _) = addByNumber("1002")
        waitForScreen<AddBikeFragment>(activity).click(R.id.addBike)
        waitForScreen<FreeConnectedRideBasicFragment>(activity)
        val (second, _) = addByNumber("1003")
        waitForScreen<AddBikeFragment>(second).click(R.id.addBike)
        waitForScreen<FreeConnectedRideAllInclusiveFragment>(second)
    }

    @Test
    fun addingACachedBikeGoesOnWithoutAttaching() {
        val (activity, _) = bikesScreen("1002")
        server.bike("1002").links.clear()
        val bikes = waitForScreen<BikesFragment>(activity)
        findView<MenuButton>(bikes.requireView()).performClick()
        waitForScreen<PopoverMenuFragment>(activity).requireView().findViewById<ListView>(R.id.listView).performItemClick(null, PopoverMenuFragment.NEW_BIKE, 0)
        val input = waitForScreen<ManualBikeIdInputFragment>(activity)
        input.type(R.id.bin, "1002")
        input.click(R.id.continueAction)
        waitForScreen<AddBikeFragment>(activity).click(R.id.addBike)
        waitForScreen<FreeConnectedRideBasicFragment>(activity)
        assertTrue(server.bike("1002").links.isEmpty())
    }

    @Test
    fun unknownNumberShowsTheServersFirstError() {
        addByNumber("9999")
        assertEquals("Dit fietsnummer is onbekend.", waitFor { toast() })
    }

    private fun scanner(): Pair<MainActivity, ScanQRCodeFragment> {
        storeLogin()
        val activity = launch().get()
        waitForScreen<ScanFirstBikeFragment>(activity).click(R.id.scanBike)
        waitForScreen<ManualBikeIdInputFragment>(activity).click(R.id.btnScanQRCode)
        return activity to waitForScreen(activity)
    }

    private fun scanned(contents: String) = Result().apply { this.contents = contents }

    @Test
    fun scannedQrCodeOpensAddBike() {
        val (activity, scan) = scanner()
        scan.handleResult(scanned("1003"))
        assertEquals("1003", waitForScreen<AddBikeFragment>(activity).text(R.id.bikeNumber))
    }

    @Test
    fun scannedBikeWithoutLoraOrUnknownCodeShowsErrorAndKeepsScanning() {
        val (activity, scan) = scanner()
        scan.handleResult(scanned("1004"))
        assertEquals(activity.getString(R.string.errorNoLora), waitFor { toast() })
        scan.handleResult(scanned("onbekend"))
        assertEquals("Dit fietsnummer is onbekend.", waitFor { toast()?.takeIf { it != activity.getString(R.string.errorNoLora) } })
        assertTrue(top(activity) is ScanQRCodeFragment)
    }

    @Test
    fun scannerInfoFlashCloseAndManualInput() {
        val (activity, scan) = scanner()
        scan.click(R.id.info)
        waitForScreen<QRScanInfoFragment>(activity).click(R.id.close)
        waitForScreen<ScanQRCodeFragment>(activity)
        scan.click(R.id.light)
        assertTrue(scan.requireView().findViewById<ImageButton>(R.id.light).colorFilter != null)
        scan.click(R.id.manualInputRegion)
        val popover = waitForScreen<PopoverManualBikeIdFragment>(activity)
        popover.type(R.id.bin, "1004")
        popover.click(R.id.continueAction)
        assertEquals(activity.getString(R.string.errorNoLora), waitFor { toast() })
        popover.type(R.id.bin, "1001")
        popover.click(R.id.continueAction)
        assertEquals("1001", waitForScreen<AddBikeFragment>(activity).text(R.id.bikeNumber))
    }

    @Test
    fun scannerCloseReturnsToManualInput() {
        val (activity, scan) = scanner()
        scan.click(R.id.close)
        waitForScreen<ManualBikeIdInputFragment>(activity)
    }
}
