/*
 * Covers the bike jobs against the test server: the bikes list, adding a bike by number or by QR
 * code, the free offers that the server's data leads to, and taking a basic or all-inclusive
 * subscription. Private helpers build the common paths, from a stored login through the scan and
 * add screens to the personal information and subscription choice screens, so each test starts
 * where its job begins. The bins 1001 to 1004 and 9999 lead to different outcomes according to the
 * server's data, as the assertions show.
 */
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rideservice.RideServiceStandIn

class BikeJobsTest : AppTest() {

    /**
     * Stores a login linked to the given bins and returns the launched activity together with its
     * BikesFragment.
     */
    private fun bikesScreen(vararg bins: String): Pair<MainActivity, BikesFragment> {
        storeLogin(bins = bins.toList())
        val activity = launch().get()
        return activity to waitForScreen(activity)
    }

    @Test
    fun bikesListShowsBikesAndOpensDashboardForSubscribedBike() {
        // The subscription is added before launch, so the bike already has it when the list loads.
        server.subscribe("1001", RideServiceStandIn.BASIC)
        val (activity, bikes) = bikesScreen("1001")
        val row = waitFor { bikes.requireView().findViewById<RecyclerView>(R.id.rvBikes).findViewHolderForAdapterPosition(0) }.itemView
        assertEquals("1001", row.findViewById<TextView>(R.id.binNumber).text.toString())
        // The model name comes from the server's data for bin 1001.
        assertEquals("Stadsfiets", row.findViewById<TextView>(R.id.bikeModel).text.toString())
        tapBike(bikes, 0)
        val started = waitFor("the dashboard") { shadowOf(activity).nextStartedActivity }
        assertEquals(DashboardActivity::class.java.name, started.component?.className)
        // Tapping a subscribed bike also records it in Singleton.bike.
        assertEquals("1001", Singleton.bike?.bin)
    }

    @Test
    fun bikeWithoutSubscriptionOpensTheScreenOfItsModelsDefault() {
        // Three unsubscribed bikes: bin 1001 leads to NoSubscriptionFragment, 1002 to the free
        // basic offer and 1003 to the free all-inclusive offer.
        val (activity, bikes) = bikesScreen("1001", "1002", "1003")
        tapBike(bikes, 0)
        waitForScreen<NoSubscriptionFragment>(activity)
        // Each tap navigates away from the list, so every case launches a fresh MainActivity and
        // taps the next row.
        val (secondActivity, secondList) = launch().get().let { it to waitForScreen<BikesFragment>(it) }
        tapBike(secondList, 1)
        waitForScreen<FreeConnectedRideBasicFragment>(secondActivity)
        val (thirdActivity, thirdList) = launch().get().let { it to waitForScreen<BikesFragment>(it) }
        tapBike(thirdList, 2)
        assertEquals("1003", waitForScreen<FreeConnectedRideAllInclusiveFragment>(thirdActivity).bike.bin)
    }

    private fun addByNumber(bin: String, email: String = "sanne@example.com"): Pair<MainActivity, ManualBikeIdInputFragment> {
        // A rider with no bikes lands on ScanFirstBikeFragment, whose scan button opens the manual
        // number input.
        storeLogin(email)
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
        val personal = waitForScreen<SubscriptionPersonalInformationFragment>(activity)
        assertEquals(listOf("sanne@example.com"), personal.bike.users?.map { it.email })
        assertEquals(listOf("1001"), Singleton.bikes.map { it.bin })
        // The server now links the bike to the rider as its owner.
        assertTrue(server.bike("1001").links.any { it.owner && it.rider.email == "sanne@example.com" })
    }

    @Test
    fun addedBikeWithFreeSubscriptionGoesToItsOffer() {
        val (activity, _) = addByNumber("1002")
        waitForScreen<AddBikeFragment>(activity).click(R.id.addBike)
        waitForScreen<FreeConnectedRideBasicFragment>(activity)
        // Uses a second email, because storeLogin adds a new rider on every call.
        val (second, _) = addByNumber("1003", "piet@example.com")
        waitForScreen<AddBikeFragment>(second).click(R.id.addBike)
        waitForScreen<FreeConnectedRideAllInclusiveFragment>(second)
    }

    @Test
    fun addingACachedBikeGoesOnWithoutAttaching() {
        val (activity, _) = bikesScreen("1002")
        // The links are cleared on the server while the app still has 1002 in its cached bike
        // list, so any attach request would add a link and make the final isEmpty check fail.
        server.bike("1002").links.clear()
        val bikes = waitForScreen<BikesFragment>(activity)
        findView<MenuButton>(bikes.requireView()).performClick()
        // NEW_BIKE is passed as the position of the clicked row in the menu list.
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
        // The server does not know 9999, so its first error becomes the toast.
        val (_, input) = addByNumber("9999")
        assertEquals("Dit fietsnummer is onbekend.", waitFor { toast() })
        server.stop()
        input.click(R.id.continueAction)
        // takeIf waits past the earlier server error until the generic network error appears.
        assertEquals("Er is een fout opgetreden", waitFor { toast()?.takeIf { it.startsWith("Er is") } })
    }

    @Test
    fun recreatedActivityStartsAgainFromItsFirstScreen() {
        storeLogin()
        val controller = launch()
        waitForScreen<ScanFirstBikeFragment>(controller.get()).click(R.id.scanBike)
        waitForScreen<ManualBikeIdInputFragment>(controller.get()).apply { type(R.id.bin, "1001") }.click(R.id.continueAction)
        waitForScreen<AddBikeFragment>(controller.get())
        // After recreate, the flow starts again from ScanFirstBikeFragment instead of coming back
        // to AddBikeFragment.
        controller.recreate()
        waitForScreen<ScanFirstBikeFragment>(controller.get())
    }

    private fun scanner(): Pair<MainActivity, ScanQRCodeFragment> {
        storeLogin()
        val activity = launch().get()
        waitForScreen<ScanFirstBikeFragment>(activity).click(R.id.scanBike)
        waitForScreen<ManualBikeIdInputFragment>(activity).click(R.id.btnScanQRCode)
        return activity to waitForScreen(activity)
    }

    /**
     * Builds a zbar Result by hand, so the tests can call handleResult directly without a camera.
     */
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
        // Bin 1004 gets the errorNoLora message.
        assertEquals(activity.getString(R.string.errorNoLora), waitFor { toast() })
        scan.handleResult(scanned("onbekend"))
        // An unknown code gets the server's error; takeIf ignores the earlier errorNoLora toast,
        // so the wait ends only on the new one.
        assertEquals("Dit fietsnummer is onbekend.", waitFor { toast()?.takeIf { it != activity.getString(R.string.errorNoLora) } })
        // Neither failure leaves the scanner.
        assertTrue(top(activity) is ScanQRCodeFragment)
    }

    @Test
    fun scannerInfoFlashCloseAndManualInput() {
        val (activity, scan) = scanner()
        scan.click(R.id.info)
        waitForScreen<QRScanInfoFragment>(activity).click(R.id.close)
        waitForScreen<ScanQRCodeFragment>(activity)
        scan.click(R.id.light)
        // Tapping the light button puts a color filter on it.
        assertTrue(scan.requireView().findViewById<ImageButton>(R.id.light).colorFilter != null)
        scan.click(R.id.manualInputRegion)
        // The manual input region opens a popover with the same three outcomes as the scanner:
        // errorNoLora, an unknown number, or the add screen.
        val popover = waitForScreen<PopoverManualBikeIdFragment>(activity)
        popover.type(R.id.bin, "1004")
        popover.click(R.id.continueAction)
        assertEquals(activity.getString(R.string.errorNoLora), waitFor { toast() })
        popover.type(R.id.bin, "onbekend")
        popover.click(R.id.continueAction)
        assertEquals("Dit fietsnummer is onbekend.", waitFor { toast()?.takeIf { it != activity.getString(R.string.errorNoLora) } })
        popover.type(R.id.bin, "1001")
        popover.click(R.id.continueAction)
        val add = waitForScreen<AddBikeFragment>(activity)
        assertEquals("1001", add.text(R.id.bikeNumber))
        // Stopping the server before adding makes the add request fail with the generic error.
        server.stop()
        add.click(R.id.addBike)
        assertEquals("Er is een fout opgetreden", waitFor { toast()?.takeIf { it.startsWith("Er is") } })
    }

    @Test
    fun scannerCloseReturnsToManualInput() {
        val (activity, scan) = scanner()
        scan.click(R.id.close)
        waitForScreen<ManualBikeIdInputFragment>(activity)
    }

    private fun personalInformation(bin: String, email: String = "sanne@example.com"): Pair<MainActivity, SubscriptionPersonalInformationFragment> {
        val (activity, _) = addByNumber(bin, email)
        waitForScreen<AddBikeFragment>(activity).click(R.id.addBike)
        // Bin 1002 shows its free basic offer before the personal information form, so the helper
        // continues past it; bin 1001 goes straight to the form.
        if (bin == "1002") waitForScreen<FreeConnectedRideBasicFragment>(activity).click(R.id.continueAction)
        return activity to waitForScreen(activity)
    }

    private fun subscriptionChoice(activity: MainActivity, personal: SubscriptionPersonalInformationFragment): ConnectedRideSubscriptionFragment {
        // Only the zip code and the city are typed in; the first name check in the basic test
        // shows that the rider's profile fills part of the form.
        personal.type(R.id.etZipCode, "3511 AB")
        personal.type(R.id.etCity, "Utrecht")
        personal.click(R.id.btnSubmit)
        // The bike details screen in between shows the same bin before continuing to the
        // subscription choice.
        val details = waitForScreen<FreeConnectedRideFragment>(activity)
        assertEquals(personal.bike.bin, details.text(R.id.bikeNumber))
        details.click(R.id.continueAction)
        return waitForScreen(activity)
    }

    @Test
    fun subscribeToBasicSavesProfileConfirmsAndOpensTabs() {
        val (activity, personal) = personalInformation("1001")
        assertEquals("Sanne", personal.text(R.id.etFirstName))
        val choice = subscriptionChoice(activity, personal)
        // Submitting the personal information saved the city on the server.
        assertEquals("Utrecht", server.rider("sanne@example.com").city)
        // Bin 1001 is offered the basic option, while for 1002 the skip test finds it GONE.
        assertEquals(View.VISIBLE, choice.requireView().findViewById<View>(R.id.ilBasic).visibility)
        // The price loads after the screen opens, so ifEmpty turns an empty text into null and
        // waitFor keeps polling until the price appears.
        assertEquals("12.50", waitFor { choice.text(R.id.tvPrice).ifEmpty { null } })
        choice.click(R.id.btnSelectBasic)
        val confirmation = waitForScreen<ConnectedRideConfirmationFragment>(activity)
        // The city line joins zip code and city, so "3511 AB" and "Utrecht" give "3511 AB
        // Utrecht"; the test waits until the city shows up.
        assertEquals("3511 AB Utrecht", waitFor { confirmation.text(R.id.tvCity).takeIf { it.contains("Utrecht") } })
        // No IBAN was entered for basic, so only the label shows.
        assertEquals("IBAN: ", confirmation.text(R.id.tvIban))
        assertEquals(activity.getString(R.string.duration, 1), confirmation.text(R.id.tvDuration))
        assertEquals("4.95", waitFor { confirmation.text(R.id.tvPrice).ifEmpty { null } })
        confirmation.click(R.id.btnSubmit)
        waitForScreen<TabBarFragment>(activity)
        // Reaching the tabs shows the connectedRideAdded toast, and both the server and
        // Singleton.bike hold the basic subscription type.
        assertEquals(activity.getString(R.string.connectedRideAdded), toast())
        assertEquals(RideServiceStandIn.BASIC, server.bike("1001").subscription?.typeId)
        assertEquals(RideServiceStandIn.BASIC, Singleton.bike?.currentSubscription?.subscription_type_id)
    }

    private fun answer(form: ConnectedRideAllInclusiveFormFragment, question: Int, answer: Int) =
        form.requireView().findViewById<QuestionItems>(question).findViewById<View>(answer).performClick()

    @Test
    fun allInclusiveFormChecksInOrderThenConfirmsWithTheAnswers() {
        val (activity, personal) = personalInformation("1001")
        subscriptionChoice(activity, personal).click(R.id.btnSelectAllIncluive)
        val form = waitForScreen<ConnectedRideAllInclusiveFormFragment>(activity)
        // Clicks submit and expects the given validation toast, so each step below proves which
        // check comes next.
        fun submitShows(text: String) {
            form.click(R.id.btnSubmit)
            assertEquals(text, toast())
        }
        // The checks run in a fixed order: IBAN, account holder name, both acceptances, unanswered
        // questions, then the extra fields that a Yes answer requires.
        submitShows("Voer een geldig IBAN nummer in")
        form.type(R.id.etIban, "NL91ABNA0417164300")
        submitShows("Naan rekeninghouder is niet ingevuld")
        form.type(R.id.etIbanName, "S. de Vries")
        submitShows("Om het abonnement af te sluiten moeten de voorwaarden geaccepteerd worden")
        form.click(R.id.ivAcceptOne)
        form.click(R.id.ivAcceptTwo)
        submitShows("Het formulier is nog niet volledig ingevuld.")
        answer(form, R.id.questionOne, R.id.tvAnswerYes)
        answer(form, R.id.questionTwo, R.id.tvAnswerYes)
        // Question two is answered Yes and then changed to No, so its explanation is not sent,
        // while question one's Yes keeps clQuestion1 visible.
        form.type(R.id.etToelichting, "Ingetrokken")
        answer(form, R.id.questionTwo, R.id.tvAnswerNo)
        assertEquals(View.VISIBLE, form.requireView().findViewById<View>(R.id.clQuestion1).visibility)
        submitShows("U heeft een van de bovenstaande vragen met 'Ja' beantwoord. Om door te kunnen gaan met het afsluiten van Connected Ride® All Inclusive is het invullen van de overige velden verplicht")
        // These fill the fields that question one's Yes answer requires.
        form.type(R.id.etAantalIngediendeSchades, "1")
        form.type(R.id.etSchadesDescription, "Gestolen accu")
        form.type(R.id.etSchadesCost, "450")
        form.click(R.id.btnSubmit)
        val confirmation = waitForScreen<ConnectedRideConfirmationFragment>(activity)
        assertEquals("NL91ABNA0417164300", server.rider("sanne@example.com").iban)
        assertEquals(activity.getString(R.string.subscriptionAllInclusive), confirmation.text(R.id.tvSubscriptionName))
        confirmation.click(R.id.btnSubmit)
        waitForScreen<TabBarFragment>(activity)
        val answers = server.bike("1001").subscription!!.answers
        // The answers arrive in form order: question one "Ja", etAantalIngediendeSchades "1", the
        // description, the cost "450", then question two "Nee"; the text typed for question two is
        // not sent, because that answer changed to No.
        assertEquals(listOf("Ja", "1", "Gestolen accu", "450", "Nee"), answers.map { it["input"] })
    }

    @Test
    fun allInclusiveFormWithRejectedIbanShowsPaymentError() {
        val (activity, _) = addByNumber("1003")
        waitForScreen<AddBikeFragment>(activity).click(R.id.addBike)
        waitForScreen<FreeConnectedRideAllInclusiveFragment>(activity).click(R.id.continueAction)
        val form = waitForScreen<ConnectedRideAllInclusiveFormFragment>(activity)
        // The server rejects this IBAN, which leads to the payment error toast.
        form.type(R.id.etIban, "NL00ABNA0417164300")
        form.type(R.id.etIbanName, "S. de Vries")
        form.click(R.id.ivAcceptOne)
        form.click(R.id.ivAcceptTwo)
        answer(form, R.id.questionOne, R.id.tvAnswerNo)
        answer(form, R.id.questionTwo, R.id.tvAnswerNo)
        val submit = form.requireView().findViewById<View>(R.id.btnSubmit)
        submit.performClick()
        // The button is already disabled right after the click, while the request is still
        // pending.
        assertFalse("no second request while one is in flight", submit.isEnabled)
        assertEquals("Controleer uw betaalgegevens", waitFor { toast() })
        server.stop()
        form.click(R.id.btnSubmit)
        // With the server gone, a different failure toast appears; takeIf waits past the payment
        // error.
        assertEquals("De gegevens zijn niet opgeslagen", waitFor { toast()?.takeIf { it.startsWith("De gegevens") } })
    }

    @Test
    fun skipAddsTheFreeBasicSubscriptionOrGoesStraightToTabs() {
        val (activity, personal) = personalInformation("1002")
        val choice = subscriptionChoice(activity, personal)
        // For 1002 the basic option is hidden, and skipping adds the basic subscription on the
        // server; the test waits for it because the request may complete after the tabs show.
        assertEquals(View.GONE, choice.requireView().findViewById<View>(R.id.ilBasic).visibility)
        choice.click(R.id.btnSkip)
        waitForScreen<TabBarFragment>(activity)
        assertEquals(RideServiceStandIn.BASIC, waitFor { server.bike("1002").subscription }.typeId)

        val (other, otherPersonal) = personalInformation("1001", "piet@example.com")
        // For 1001, skipping opens the tabs without creating any subscription but still selects
        // the bike in Singleton.bike.
        subscriptionChoice(other, otherPersonal).click(R.id.btnSkip)
        waitForScreen<TabBarFragment>(other)
        assertEquals(null, server.bike("1001").subscription)
        assertEquals("1001", Singleton.bike?.bin)
    }
}
