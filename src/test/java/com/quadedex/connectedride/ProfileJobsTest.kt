/*
 * Covers the profile tab and the screens reached from it, plus sending the stored push token at
 * login and handling incoming push messages. `profileTab` seeds a subscribed bike and a rider with
 * full personal and bank details, opens the dashboard and moves the ViewPager to the profile page,
 * so each test starts on the profile list with prefilled data. Tests then open rows by position
 * constants, enter text, and check toasts, values stored on `server` or `Singleton.user`. Toasts
 * are polled with `waitFor`, and where an earlier toast may still be the latest, the test filters
 * it out.
 */
package com.quadedex.connectedride

import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Switch
import androidx.viewpager.widget.ViewPager
import com.google.firebase.messaging.RemoteMessage
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.fragments.components.PopoverMenuFragment
import com.quadedex.connectedride.fragments.components.PrivacyPolicyFragment
import com.quadedex.connectedride.fragments.components.TermsAndConditionsFragment
import com.quadedex.connectedride.fragments.components.WebViewFragment
import com.quadedex.connectedride.fragments.dashboard.ProfileTabFragment
import com.quadedex.connectedride.fragments.dashboard.items.profile.EditProfileFragment
import com.quadedex.connectedride.fragments.dashboard.items.profile.PaymentDetailsFragment
import com.quadedex.connectedride.fragments.login_flow.ChangePasswordFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ManualBikeIdInputFragment
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.services.FireBaseMessagingService
import com.quadedex.connectedride.views.GenderSelectView
import com.quadedex.connectedride.views.MenuButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rideservice.RideServiceStandIn
import java.io.File

class ProfileJobsTest : AppTest() {

    /**
     * Fills in the rider after `storeLogin` and before launch, so the app loads these values;
     * returns the activity paired with the profile tab fragment.
     */
    private fun profileTab(): Pair<DashboardActivity, ProfileTabFragment> {
        server.subscribe("1001", RideServiceStandIn.BASIC)
        storeLogin(bins = listOf("1001"))
        server.rider("sanne@example.com").apply {
            phone = "0612345678"; address = "Oudegracht 1"; zipcode = "3511 AB"; city = "Utrecht"; genderId = 2; birthdate = "1990-03-05"
            iban = "NL91ABNA0417164300"; ibanName = "S. de Vries"
        }
        val activity = dashboard(launch().get())
        // Page index 2 is the profile tab, the third of the dashboard tabs.
        findView<ViewPager>(activity.window.decorView).currentItem = 2
        return activity to tab(activity)
    }

    /**
     * Clicks a profile menu row by position, using the constants on `ProfileTabFragment`.
     */
    private fun ProfileTabFragment.row(position: Int) = requireView().findViewById<ListView>(R.id.listView).clickRow(position)

    @Test
    fun editProfileIsPrefilledAndSaves() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.EDIT_PROFILE)
        val edit = waitForScreen<EditProfileFragment>(activity)
        // The stored birthdate "1990-03-05" is shown day-month-year without leading zeros, as
        // "5-3-1990".
        assertEquals("5-3-1990", edit.text(R.id.etbirthDateSelect))
        assertEquals("Oudegracht 1", edit.text(R.id.addressField))
        // Gender id 2 from the server matches `GenderSelectView.FEMALE`, as the saved value is
        // also expected to.
        assertEquals(GenderSelectView.FEMALE, edit.requireView().findViewById<GenderSelectView>(R.id.genderSelect).selectedGender)
        assertTrue(edit.requireView().findViewById<Switch>(R.id.swPushNotifications).isChecked)
        edit.type(R.id.cityField, "Amersfoort")
        edit.click(R.id.etbirthDateSelect)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from zero, so month 0 is January: the field then reads
        // "15-1-1991" and the server receives "1991-01-15".
        picker.updateDate(1991, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls until the text differs from the old date.
        assertEquals("15-1-1991", waitFor { edit.text(R.id.etbirthDateSelect).takeIf { it != "5-3-1990" } })
        edit.click(R.id.savingData)
        assertEquals("Uw gegevens zijn bijgewerkt", waitFor { toast() })
        // Saving closes the edit screen.
        waitFor("back") { top(activity) !is EditProfileFragment }
        val rider = server.rider("sanne@example.com")
        assertEquals("Amersfoort", rider.city)
        assertEquals("1991-01-15", rider.birthdate)
        assertEquals(GenderSelectView.FEMALE, rider.genderId)
    }

    @Test
    fun editProfileWithoutFirstNameShowsTheServersFirstError() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.EDIT_PROFILE)
        val edit = waitForScreen<EditProfileFragment>(activity)
        // An empty first name goes to the server, and the toast shows the server's first
        // validation message.
        edit.type(R.id.firstName, "")
        edit.click(R.id.savingData)
        assertEquals("De voornaam is verplicht.", waitFor { toast() })
    }

    @Test
    fun galleryPhotoIsScaledShownAndUploaded() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.EDIT_PROFILE)
        val edit = waitForScreen<EditProfileFragment>(activity)
        edit.click(R.id.tvChangeProfilePicture)
        // Changing the picture starts a pick intent for a result, which Robolectric records
        // instead of launching.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Writes a 600 by 400 PNG to a temporary file to serve as the chosen gallery image.
        val photo = File.createTempFile("foto", ".png").apply {
            outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Delivers the result to the activity as if the picker had returned that file's URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals("Foto is bijgewerkt", waitFor { toast() })
        // An image path on the rider shows that the upload reached the server.
        assertNotNull(server.rider("sanne@example.com").imagePath)
    }

    @Test
    fun changePasswordReplacesItOrShowsTheServersError() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.EDIT_PROFILE)
        waitForScreen<EditProfileFragment>(activity).click(R.id.changePassword)
        val change = waitForScreen<ChangePasswordFragment>(activity)
        change.type(R.id.password, "nieuw-geheim")
        change.type(R.id.repeatPassword, "ander-geheim")
        change.click(R.id.setPassword)
        // Mismatched entries bring this toast; only the matching pair below changes the password.
        assertEquals("De wachtwoorden komen niet overeen.", waitFor { toast() })
        change.type(R.id.repeatPassword, "nieuw-geheim")
        change.click(R.id.setPassword)
        // Filtering by prefix keeps an earlier toast from satisfying the wait.
        assertEquals("Wachtwoord is opnieuw ingesteld", waitFor { toast()?.takeIf { it.startsWith("Wachtwoord") } })
        assertEquals("nieuw-geheim", server.rider("sanne@example.com").password)
        // No string in `server.requests` contains "geheim", which covers the old password and both
        // new entries as typed.
        assertTrue(server.requests.none { it.contains("geheim") })
    }

    @Test
    fun paymentDetailsArePrefilledAndSaved() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.PAYMENT_DETAILS)
        val payment = waitForScreen<PaymentDetailsFragment>(activity)
        assertEquals("NL91ABNA0417164300", payment.text(R.id.etIban))
        payment.type(R.id.etIban, "NL00ABNA0417164300")
        payment.click(R.id.savingData)
        // The first IBAN is refused with this toast; the second is accepted.
        assertEquals("Controller uw gegevens", waitFor { toast() })
        payment.type(R.id.etIban, "DE89370400440532013000")
        payment.click(R.id.savingData)
        assertEquals("De gegevens zijn opgeslagen", waitFor { toast()?.takeIf { it != "Controller uw gegevens" } })
        // The accepted IBAN is also held in `Singleton.user`.
        assertEquals("DE89370400440532013000", Singleton.user?.iban)
        waitFor("back") { top(activity) !is PaymentDetailsFragment }
    }

    @Test
    fun documentsManualAndMyBikes() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.PRIVACY_POLICY)
        val privacy = waitForScreen<PrivacyPolicyFragment>(activity)
        // Privacy and terms texts load after the screen opens and must equal the server's
        // documents; `ifEmpty { null }` keeps polling until they arrive.
        assertEquals(server.documents["privacy-policy"], waitFor { privacy.text(R.id.longText).ifEmpty { null } })
        privacy.onBackPressed()
        profile.row(ProfileTabFragment.TERMS_AND_CONDITIONS)
        val terms = waitForScreen<TermsAndConditionsFragment>(activity)
        assertEquals(server.documents["terms-and-conditions"], waitFor { terms.text(R.id.longText).ifEmpty { null } })
        terms.onBackPressed()
        profile.row(ProfileTabFragment.MANUAL)
        val manual = waitForScreen<WebViewFragment>(activity)
        assertEquals("Handleiding", manual.text(R.id.tvTopBar))
        // The manual opens in a WebView; only the end of the last loaded URL, a PDF file name, is
        // checked.
        assertTrue(shadowOf(manual.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("handleiding.pdf"))
        manual.onBackPressed()
        profile.row(ProfileTabFragment.MY_BIKES)
        waitForScreen<BikesFragment>(activity)
    }

    @Test
    fun logoutFromProfileTabRemovesTokenAndShowsStart() {
        val (activity, profile) = profileTab()
        profile.row(ProfileTabFragment.LOGOUT)
        waitForScreen<StartFragment>(activity)
        // Logging out clears the stored token.
        assertNull(storedToken())
    }

    @Test
    fun menuOpensNewBikeAndProfile() {
        // No subscription here, so the login leads to the bike list, whose menu button opens a
        // popover menu.
        storeLogin(bins = listOf("1001"))
        val activity = launch().get()
        findView<MenuButton>(waitForScreen<BikesFragment>(activity).requireView()).performClick()
        waitForScreen<PopoverMenuFragment>(activity).requireView().findViewById<ListView>(R.id.listView).clickRow(PopoverMenuFragment.PROFILE)
        val profile = waitForScreen<ProfileTabFragment>(activity)
        assertEquals("Sanne de Vries", profile.text(R.id.tvTopBar))
        // Opened from the menu, the profile shows a back button that returns to the bike list.
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.ivBack).visibility)
        profile.click(R.id.ivBack)
        findView<MenuButton>(waitForScreen<BikesFragment>(activity).requireView()).performClick()
        waitForScreen<PopoverMenuFragment>(activity).requireView().findViewById<ListView>(R.id.listView).clickRow(PopoverMenuFragment.NEW_BIKE)
        waitForScreen<ManualBikeIdInputFragment>(activity)
    }

    @Test
    fun notificationChannelStoredFcmTokenAndMessages() {
        val app = RuntimeEnvironment.getApplication()
        // `commit` writes the token to the shared preferences synchronously, so it is there when
        // the app starts.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.fcm_token), "fcm-token-1").commit()
        server.addRider("sanne@example.com", "geheim123")
        val activity = launch().get()
        val manager = app.getSystemService(NotificationManager::class.java)
        // Launching the app creates the notification channel with id "channel".
        assertNotNull(manager.getNotificationChannel("channel"))
        val notifications = shadowOf(manager)
        logIn(activity, "sanne@example.com", "geheim123")
        waitFor("the login") { Singleton.user }
        // Logging in sends the stored token, which the server keeps as the rider's device token.
        assertEquals("fcm-token-1", server.rider("sanne@example.com").deviceToken)

        // Builds the messaging service directly and feeds it messages, without Firebase delivering
        // them.
        val service = Robolectric.buildService(FireBaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // The title and body under the "gcm.n." keys are expected to appear as the
            // notification's title and text.
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Beweging"); putString("gcm.n.body", "Uw fiets beweegt")
        }))
        // `single` fails unless exactly one notification is shown.
        val shown = notifications.allNotifications.single()
        assertEquals("Beweging", shown.extras.getString("android.title"))
        assertEquals("Uw fiets beweegt", shown.extras.getString("android.text"))
        // A data-only message still posts a notification, with an empty title; `single` shows that
        // it replaced the first one instead of adding a second.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("soort", "data").build())
        assertEquals("", notifications.allNotifications.single().extras.getString("android.title"))
    }
}
