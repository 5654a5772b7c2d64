/*
 * Runs the login screen: it inflates the layout and wires the back, login and forgot-password
 * buttons. A login tap reads the typed credentials and a stored token, sends loginWithEmail on an
 * IO thread and hands the reply to handleResponse or handleError on the main thread. On success
 * the user and bikes go into Singleton, the access token is saved to shared preferences and
 * BikesFragment is shown. On failure the current fragment is deleted and a toast shows one error
 * message. Every request subscription is held in disposables until onDestroyView clears it.
 */
package com.quadedex.connectedride.fragments.login_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.SigninUserResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class LoginFragment : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * clear() disposes the pending subscriptions but leaves the composite usable, so a view
     * created again later can add new requests to it.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    /**
     * Going back replaces this screen with a new StartFragment instead of popping a back stack
     * entry.
     */
    override fun onBackPressed() {
        FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, StartFragment(), true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener { onBackPressed() }
        // Each tap starts its own request and subscription, and the field text is read at tap
        // time, not when the listener is set.
        requireView().findViewById<Button>(R.id.loginUser).setOnClickListener {
            val password = requireView().findViewById<EditText>(R.id.password).text.toString()
            val emailOrUsername = requireView().findViewById<EditText>(R.id.emailOrUsername).text.toString()

            val fcmTokenKey = getString(R.string.fcm_token)
            // The key comes from a string resource, and the value read with it is passed unchanged
            // as the last argument of the login call.
            val token = SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, fcmTokenKey)
            // Setting up retrofit observable to make network call
            val observable = VyberApiService.create(activity as AppCompatActivity, true).loginWithEmail(emailOrUsername, password, "android", "android_id", token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            // Subscribe to API call
            disposables.add(observable.subscribe(
                { signinUserResponse -> handleResponse(signinUserResponse) },
                { error -> handleError(error) }
            ))
        }
        requireView().findViewById<Button>(R.id.forgotPassword).setOnClickListener {
            FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, ForgotPasswordFragment(), true)
        }
    }


    /**
     * Because of observeOn this runs on the main thread, and Singleton and the saved token are set
     * before BikesFragment is created. toMutableList gives Singleton a new list that it can
     * change.
     */
    private fun handleResponse(response: SigninUserResponse) {
        Singleton.user = response.user
        Singleton.bikes = response.bikes.toMutableList()

        val accessTokenKey = getString(R.string.access_token)
        SharedPreferencesManagerProvider.writeStringIntoSharedPreferences(activity as AppCompatActivity, accessTokenKey, response.access_token)

        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, BikesFragment())
    }

    /**
     * Both the HTTP and the non-HTTP branch produce a single string, so exactly one toast is shown
     * for each failed request.
     */
    private fun handleError(error: Throwable) {
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        // A failure without an HTTP response, such as no connection, has no errors to parse.
        val firstError = if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden"
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, firstError)
    }
}
