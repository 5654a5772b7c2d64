package com.quadedex.connectedride.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.MasterHolderFragment
import com.quadedex.connectedride.fragments.login_flow.PasswordFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions

class MainActivity : AppCompatActivity() {

    /**
     * Channel id "channel" must match the id used when posting notifications; re-creating an
     * existing channel on each launch is harmless.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel)
            val descriptionText = getString(R.string.channel)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("channel", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The launching intent is re-read on every resume, so returning to the activity re-opens the
     * reset screen while that intent stays set.
     */
    override fun onResume() {
        super.onResume()

        //check for deep links
        intent?.let {
            it.data?.let {
                if (it.path.equals("/password/reset"))
                    // A missing token or email is passed on as an empty string rather than null.
                    FragmentManagerProvider.replaceFragment(this, PasswordFragment(it.getQueryParameter(getString(R.string.token_key)) ?: "", it.getQueryParameter("email") ?: ""))
            }
        }
    }

    /**
     * With an already running activity, a new deep link arrives here instead of through onResume;
     * it replaces the stored intent, so the following onResume sees the new one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A null intent gives a null path, and null.equals(...) is false, so nothing happens.
        if (intent?.data?.path.equals("/password/reset"))
            FragmentManagerProvider.replaceFragment(this, PasswordFragment(intent?.data?.getQueryParameter(getString(R.string.token_key)) ?: "" , intent?.data?.getQueryParameter("email") ?: ""))
    }

    /**
     * The channel is created before super.onCreate so it exists before anything can post to it.
     * Saved fragments are not restored: the screens take their data through constructors and
     * Singleton, and MasterHolderFragment adds the first screen again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        createNotificationChannel()
        super.onCreate(null)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_main)
        // The FCM token is fetched asynchronously; on failure or a null token, the previously
        // stored value is kept.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token

                // Store the token
                token?.let {
                    SharedPreferencesManagerProvider.writeStringIntoSharedPreferences(
                        this,
                        getString(R.string.fcm_token),
                        it
                    )
                }
            })
        // permitAll disables StrictMode thread checks, so blocking work on the main thread is not
        // reported.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        supportActionBar?.hide()
    }

    /**
     * Back presses are handed to the current fragment only when it implements ActivityActions;
     * otherwise nothing happens and the activity is never finished here.
     */
    override fun onBackPressed() {
        (MasterHolderFragment().getCurrentFragment(this) as? ActivityActions)?.onBackPressed()
    }
}
