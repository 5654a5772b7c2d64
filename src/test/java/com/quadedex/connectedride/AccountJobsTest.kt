/*
 * Runs the account jobs end to end against the test server: starting with or without a stored
 * token, registering, logging in and out, and resetting a password through a mail link. Each test
 * seeds the server or the shared preferences, launches MainActivity, drives the screens through
 * the AppTest helpers, and then checks both the UI and the server's records. Several tests stop
 * the server part way through to check the generic error shown when a request cannot reach it.
 */
package com.quadedex.connectedride

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.quadedex.connectedride.activities.MainActivity
import com.quadedex.connectedride.fragments.components.LoadingFragment
import com.quadedex.connectedride.fragments.components.PopoverMenuFragment
import com.quadedex.connectedride.fragments.login_flow.ForgotPasswordFragment
import com.quadedex.connectedride.fragments.login_flow.LoginFragment
import com.quadedex.connectedride.fragments.login_flow.PasswordFragment
import com.quadedex.connectedride.fragments.login_flow.RegisterFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.fragments.login_flow.VerificationFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ScanFirstBikeFragment
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.views.MenuButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountJobsTest : AppTest() {

    @Test
    fun startWithoutTokenShowsRegisterAndLogin() {
        val activity = launch().get()
        val start = waitForScreen<StartFragment>(activity)
        assertEquals(View.VISIBLE, start.requireView().findViewById<View>(R.id.register).visibility)
        assertEquals("Registreren", start.text(R.id.register))
        assertEquals("Inloggen", start.text(R.id.login))
    }

    @Test
    fun startWithStoredTokenCachesUserAndShowsBikes() {
        // One linked bike, so after the profile loads the app shows the bikes list instead of the
        // scan screen.
        storeLogin(bins = listOf("1001"))
        val activity = launch().get()
        waitForScreen<BikesFragment>(activity)
        assertEquals("sanne@example.com", Singleton.user?.email)
        assertEquals(listOf("1001"), Singleton.bikes.map { it.bin })
        // With the server gone, tapping the bike leads to a failing request, which must show the
        // generic error toast.
        server.stop()
        tapBike(waitForScreen(activity), 0)
        assertEquals("Er is een fout opgetreden", waitFor { toast() })
    }

    @Test
    fun startWithoutBikesShowsScanFirstBike() {
        storeLogin()
        waitForScreen<ScanFirstBikeFragment>(launch().get())
    }

    @Test
    fun startWithRejectedTokenStaysOnStartScreen() {
        // The server never issued this token, so it rejects the profile request.
        storeToken("verlopen-token")
        val activity = launch().get()
        // A loader covers the start screen while the profile request runs, so the test waits until
        // StartFragment is on top again.
        waitFor("the loader to go") { top(activity) is StartFragment }
        assertNull(Singleton.user)
    }

    @Test
    fun registerShowsVerificationWithTheEmail() {
        val activity = launch().get()
        waitForScreen<StartFragment>(activity).click(R.id.register)
        val register = waitForScreen<RegisterFragment>(activity)
        register.type(R.id.etFirstName, "Sanne")
        register.type(R.id.etLastName, "de Vries")
        register.type(R.id.etEmail, "sanne@example.com")
        register.click(R.id.registerUser)
        val verification = waitForScreen<VerificationFragment>(activity)
        assertTrue(verification.text(R.id.tvResetMessage).contains("sanne@example.com"))
        // The registration reached the server with the first name that was typed in.
        assertEquals("Sanne", server.rider("sanne@example.com").firstName)
    }

    @Test
    fun registerWithUsedEmailShowsTheServersFirstError() {
        // The email is already taken, so the server answers with errors, and the first of them
        // becomes the toast.
        server.addRider("sanne@example.com", "geheim123")
        val activity = launch().get()
        waitForScreen<StartFragment>(activity).click(R.id.register)
        val register = waitForScreen<RegisterFragment>(activity)
        register.type(R.id.etEmail, "sanne@example.com")
        register.click(R.id.registerUser)
        assertEquals("Dit e-mailadres is al in gebruik.", waitFor { toast() })
    }

    private fun loginScreen(activity: MainActivity): LoginFragment {
        waitForScreen<StartFragment>(activity).click(R.id.login)
        return waitForScreen(activity)
    }

    @Test
    fun loginStoresTokenCachesUserAndShowsBikes() {
        server.addRider("sanne@example.com", "geheim123")
        server.link("1002", "sanne@example.com")
        val activity = launch().get()
        logIn(activity, "sanne@example.com", "geheim123")
        waitForScreen<BikesFragment>(activity)
        assertEquals("sanne@example.com", Singleton.user?.email)
        assertEquals(listOf("1002"), Singleton.bikes.map { it.bin })
        assertTrue(storedToken() != null)
    }

    @Test
    fun loginWithWrongPasswordShowsTheServersFirstError() {
        server.addRider("sanne@example.com", "geheim123")
        val activity = launch().get()
        logIn(activity, "sanne@example.com", "fout")
        assertEquals("Deze combinatie van e-mailadres en wachtwoord is onjuist.", waitFor { toast() })
        // A rejected login leaves no token stored.
        assertNull(storedToken())
        server.stop()
        // This second click reaches no server, so a generic toast follows; the takeIf skips the
        // earlier server error, which stays the latest toast until the new one appears.
        waitForScreen<LoginFragment>(activity).click(R.id.loginUser)
        assertEquals("Er is een fout opgetreden", waitFor { toast()?.takeIf { it.startsWith("Er is") } })
    }

    @Test
    fun forgotPasswordShowsVerificationForTheEmail() {
        server.addRider("sanne@example.com", "geheim123")
        val activity = launch().get()
        loginScreen(activity).click(R.id.forgotPassword)
        val forgot = waitForScreen<ForgotPasswordFragment>(activity)
        forgot.type(R.id.etEmail, "sanne@example.com")
        forgot.click(R.id.forgotPassword)
        val verification = waitForScreen<VerificationFragment>(activity)
        // The reset flow opens the verification screen with newUser false.
        assertEquals(false, verification.newUser)
        assertTrue(verification.text(R.id.tvResetMessage).contains("sanne@example.com"))
        assertTrue(server.rider("sanne@example.com").resetToken != null)
    }

    @Test
    fun forgotPasswordForUnknownEmailRevealsNothingAndMailsNothing() {
        val activity = launch().get()
        loginScreen(activity).click(R.id.forgotPassword)
        val forgot = waitForScreen<ForgotPasswordFragment>(activity)
        forgot.type(R.id.etEmail, "niemand@example.com")
        forgot.click(R.id.forgotPassword)
        // the call wraps the reply in a Response, so the server's 422 leads to the same screen
        assertTrue(waitForScreen<VerificationFragment>(activity).text(R.id.tvResetMessage).contains("niemand@example.com"))
        // The server sent no mail to the unknown address, even though the app shows the same
        // screen as for a known one.
        assertTrue(server.mails.isEmpty())
    }

    /**
     * Takes the link from the server's reset mail for that rider and wraps it in a VIEW intent,
     * the way a mail client would open it.
     */
    private fun resetLink(email: String) = Intent(Intent.ACTION_VIEW, Uri.parse(server.mailResetLink(server.rider(email))))

    /** Opens the reset link of a rider with the old password and submits the two new ones. */
    private fun resetPassword(password: String, repeat: String): MainActivity {
        server.addRider("sanne@example.com", "oud-wachtwoord")
        val activity = launch(resetLink("sanne@example.com")).get()
        val screen = waitForScreen<PasswordFragment>(activity)
        screen.type(R.id.password, password)
        screen.type(R.id.repeatPassword, repeat)
        screen.click(R.id.setPassword)
        return activity
    }

    @Test
    fun resetLinkSetsPasswordLogsInAndRestarts() {
        val activity = resetPassword("nieuw-geheim", "nieuw-geheim")
        // MainActivity finishes itself; the restart is the next started activity recorded on its
        // shadow.
        waitFor("the restart") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The new password reached the server and a token was stored, so the rider is logged in
        // after the restart.
        assertEquals("nieuw-geheim", server.rider("sanne@example.com").password)
        assertTrue(storedToken() != null)
    }

    @Test
    fun resetLinkOnRunningActivityOpensPasswordScreen() {
        server.addRider("sanne@example.com", "oud-wachtwoord")
        val controller = launch(resetLink("sanne@example.com"))
        waitForScreen<PasswordFragment>(controller.get())
        // newIntent delivers a second reset link to the running activity, which must show the
        // password screen again with the email and token from that link.
        controller.newIntent(resetLink("sanne@example.com"))
        val password = waitForScreen<PasswordFragment>(controller.get())
        assertEquals("sanne@example.com", password.passwordResetEmail)
        val token = server.rider("sanne@example.com").resetToken
        assertEquals(token, password.passwordResetToken)
        // Pausing and resuming must keep the token on the password screen.
        controller.pause().resume()
        assertEquals(token, waitForScreen<PasswordFragment>(controller.get()).passwordResetToken)
    }

    @Test
    fun profileReplyAfterTheActivityIsGoneIsDropped() {
        storeLogin()
        // the stand-in answers under its own lock, so holding it keeps the profile reply back
        synchronized(server) { launch().also { waitForScreen<LoadingFragment>(it.get()) }.pause().stop().destroy() }
        // The reply now arrives after destroy; the test passes only if this raises no Rx error,
        // which stopServer checks.
        profileAnswered()
    }

    private fun profileAnswered() {
        // Waits until the server has seen the profile request, gives the reply 300 ms to come
        // back, then idles the main looper so its callback runs.
        waitFor("the profile request") { server.requests.contains("/api/profile/show") }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun resetLinkWithAStoredLoginKeepsThePasswordScreen() {
        storeLogin()
        // After the profile reply, a stored login would otherwise lead from the loader to a bikes
        // or scan screen; with a reset link the password screen must remain.
        val activity = launch(resetLink("sanne@example.com")).get()
        profileAnswered()
        waitForScreen<PasswordFragment>(activity)
    }

    @Test
    fun resetWithDifferentPasswordsShowsToastAndSendsNothing() {
        resetPassword("nieuw-geheim", "ander-geheim")
        // The mismatch is caught before any request is made, so the server keeps the old password.
        assertEquals("De wachtwoorden komt niet overeen", toast())
        assertEquals("oud-wachtwoord", server.rider("sanne@example.com").password)
    }

    @Test
    fun logoutFromPopoverMenuRemovesTokenAndShowsStart() {
        storeLogin(bins = listOf("1001"))
        val activity = launch().get()
        val bikes = waitForScreen<BikesFragment>(activity)
        findView<MenuButton>(bikes.requireView()).performClick()
        val menu = waitForScreen<PopoverMenuFragment>(activity)
        val list = menu.requireView().findViewById<ListView>(R.id.listView)
        // LOGOUT is passed as the position of the clicked row in the menu list.
        list.performItemClick(null, PopoverMenuFragment.LOGOUT, 0)
        waitForScreen<StartFragment>(activity)
        assertNull(storedToken())
    }
}
