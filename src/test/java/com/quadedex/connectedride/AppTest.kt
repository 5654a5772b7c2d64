/*
 * Base class for the Robolectric job tests. Each test gets a freshly started RideServiceStandIn
 * whose address is passed on through a system property, cleared Singleton fields, and a list of
 * captured Rx errors that must be empty at the end. The helpers launch MainActivity, seed logins
 * straight into the shared preferences, and drive the UI by clicking and typing, while waitFor
 * pumps the main looper until a screen or a value appears.
 */
package com.quadedex.connectedride

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.activities.MainActivity
import com.quadedex.connectedride.fragments.login_flow.LoginFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.networking.VyberApiService
import com.squareup.picasso.PicassoProvider
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import rideservice.RideServiceStandIn

/**
 * Base of the job tests: the app under Robolectric, talking to a fresh ride-service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: RideServiceStandIn

    /** Errors thrown in Rx callbacks, which crash the app on a device; each test ends without one. */
    private val rxErrors = mutableListOf<Throwable>()

    @Before
    fun startApp() {
        // Clears the Firebase instances before the init provider runs, so each test starts with no
        // FirebaseApp left over before the provider creates one.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // Installed before anything else runs, so errors routed to the Rx error handler are
        // collected and then checked in stopServer.
        RxJavaPlugins.setErrorHandler { rxErrors.add(it) }
        server = RideServiceStandIn()
        server.start()
        // Set before any launch, so every request made during the test sees this server's address
        // under that property.
        System.setProperty(VyberApiService.BASE_URL_PROPERTY, server.baseUrl)
        // Singleton fields are static state that can outlive a single test, so they are reset here
        // rather than carried over.
        Singleton.user = null
        Singleton.bikes = arrayListOf()
        Singleton.bike = null
    }

    @After
    fun stopServer() {
        // The server is stopped and the handler reset before the assertion, so a failed check
        // still leaves nothing running for the next test.
        server.stop()
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), rxErrors)
    }

    /**
     * setup() takes MainActivity through create, start and resume; an intent is passed only when
     * one is given, such as a reset link.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()

    /** Stores an access token for a new rider, as a login leaves it, and links the given bikes. */
    fun storeLogin(email: String = "sanne@example.com", password: String = "geheim123", bins: List<String> = emptyList()) {
        // The token returned by addRider is the one storeToken writes, so the next launch starts
        // already logged in.
        val token = server.addRider(email, password)
        bins.forEach { server.link(it, email) }
        storeToken(token)
    }

    /** Logs in through the start and login screens, as a rider does. */
    fun logIn(activity: MainActivity, email: String, password: String) {
        waitForScreen<StartFragment>(activity).click(R.id.login)
        val login = waitForScreen<LoginFragment>(activity)
        login.type(R.id.emailOrUsername, email)
        login.type(R.id.password, password)
        login.click(R.id.loginUser)
    }

    fun storeToken(token: String) {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the token can be read as soon as this returns and
        // before the next launch.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.access_token), token).commit()
    }

    fun tapBike(bikes: BikesFragment, position: Int) {
        val list = bikes.requireView().findViewById<RecyclerView>(R.id.rvBikes)
        waitFor("bike row $position") { list.findViewHolderForAdapterPosition(position) }.itemView.performClick()
    }

    /** Opens the dashboard of the rider's first bike the way the bikes list does. */
    fun dashboard(activity: MainActivity): DashboardActivity {
        tapBike(waitForScreen(activity), 0)
        // Robolectric does not start the next activity itself, so the intent that MainActivity
        // asked for is taken from its shadow and a DashboardActivity is built from it by hand.
        val intent = waitFor("the dashboard") { shadowOf(activity).nextStartedActivity }
        return Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
    }

    inline fun <reified F : Fragment> tab(activity: AppCompatActivity): F =
        waitFor("tab ${F::class.java.simpleName}") { activity.supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull()?.takeIf { it.view != null } }

    /**
     * Idles the main looper after the click, so any work the click posted has run before the test
     * goes on.
     */
    fun ListView.clickRow(position: Int) = performItemClick(null, position, position.toLong()).also { shadowOf(Looper.getMainLooper()).idle() }

    fun storedToken(): String? {
        val app = RuntimeEnvironment.getApplication()
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .getString(app.getString(R.string.access_token), null)
    }

    /** Runs the main looper until the condition gives a value, as the Rx callbacks arrive there. */
    fun <T> waitFor(what: String = "condition", condition: () -> T?): T {
        // Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between tries,
        // because replies finish on IO threads and are posted to the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Both null and false count as not ready yet: waitFor { activity.isFinishing } returns
            // true once that holds, and waitFor { toast() } returns the first non-null text.
            condition()?.takeIf { it != false }?.let { return it }
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
        // fail always throws AssertionError, but the compiler cannot know that, so this throw
        // gives the function its return type.
        throw IllegalStateException()
    }

    fun top(activity: AppCompatActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.layoutContent)

    /** Waits until the top fragment, past any loader, is of the given class. */
    inline fun <reified F : Fragment> waitForScreen(activity: AppCompatActivity): F =
        waitFor("screen ${F::class.java.simpleName}, showing ${top(activity)?.javaClass?.simpleName}") {
            shadowOf(Looper.getMainLooper()).idle()
            top(activity) as? F
        }

    fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    inline fun <reified V : View> findView(view: View): V = findViewOrNull(view, V::class.java)!!

    /**
     * Searches depth first, checking the view itself before its children, and returns the first
     * match in child order, or null if there is none.
     */
    fun <V : View> findViewOrNull(view: View, type: Class<V>): V? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findViewOrNull(group.getChildAt(it), type) } }

    /**
     * Reads the R.id.message TextView inside the latest toast's view, and gives null when no toast
     * was shown or its view has no such field.
     */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()
}
