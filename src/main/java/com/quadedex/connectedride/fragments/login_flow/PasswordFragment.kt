/*
 * Completes a password reset and then signs the user in. A click on the set-password button
 * compares the two password fields. If they match, it sends the reset request with the stored
 * email and token. A successful reset triggers an email login with the new password, which stores
 * the user, bikes and access token and then opens MainActivity. Either request failing removes the
 * current fragment and shows an error toast.
 */
package com.quadedex.connectedride.fragments.login_flow

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.activities.MainActivity
import com.quadedex.connectedride.extensions.closeKeyboard
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.models.SigninUserResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The token and email are both sent with the reset request, and the email is reused for the
 * follow-up login.
 */
class PasswordFragment(val passwordResetToken: String, val passwordResetEmail: String) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.setPassword).setOnClickListener {

            closeKeyboard(activity as AppCompatActivity)

            // The comparison is on the raw text with no trimming, so two empty fields count as
            // matching and still reach the API.
            val isMatchingPasswords = this.requireView().findViewById<EditText>(R.id.password).text.toString() == this.requireView().findViewById<EditText>(R.id.repeatPassword).text.toString()

            if (isMatchingPasswords) {
                activity.let {
                    // Both password fields are sent. The work runs on the IO scheduler and results
                    // arrive on the main thread, so the handlers can show toasts and touch views.
                    VyberApiService
                        .create(it as AppCompatActivity)
                        .resetPasswordEmail(this.passwordResetEmail, this.passwordResetToken, this.requireView().findViewById<EditText>(R.id.password).text.toString(), this.requireView().findViewById<EditText>(R.id.repeatPassword).text.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response -> handlePasswordReset(response) },
                            { error -> handleError(error) })
                }
            } else if (!isMatchingPasswords) {
                // A mismatch only shows a toast. No request is sent and the fragment stays open
                // for another try.
                activity.let {
                    ToastMessageHelpers.showErrorToast(it as AppCompatActivity, "De wachtwoorden komt niet overeen")
                }
            }
        }
    }

    /**
     * The reset response body is not used. Any success simply moves on to logging in.
     */
    private fun handlePasswordReset(response: Any) {
        activity.let {
            ToastMessageHelpers.showSuccessToast(it as AppCompatActivity, "Wachtwoord is ingesteld")

            // The stored FCM token is read under the key from the fcm_token string resource and
            // sent along with the login.
            val fcmToken = SharedPreferencesManagerProvider.readStringFromSharedPreferences(it, getString(R.string.fcm_token))

            // The password is read from the field again here, so whatever the field holds when the
            // reset response arrives is what gets used to log in.
            VyberApiService
                .create(it, true)
                .loginWithEmail(this.passwordResetEmail, this.requireView().findViewById<EditText>(R.id.password).text.toString(), "android", "android_id", fcmToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> handleResponse(response) },
                    { error -> handleError(error) })
        }
    }

    private fun handleError(error: Throwable) {
        activity.let {
            FragmentManagerProvider.deleteCurrentFragment(it as AppCompatActivity)
            ToastMessageHelpers.showErrorToast(it, "Er is een fout opgetreden")
        }
    }

    /**
     * The user and bikes are kept in Singleton. The bikes are turned into a mutable list.
     */
    private fun handleResponse(response: SigninUserResponse) {
        Singleton.user = response.user
        Singleton.bikes = response.bikes.toMutableList()

        activity.let {
            SharedPreferencesManagerProvider.writeStringIntoSharedPreferences(it as AppCompatActivity, getString(R.string.access_token), response.access_token)
        }

        // The hosting activity is finished before MainActivity starts, so Back from MainActivity
        // does not return to this flow.
        activity?.finish()
        startActivity(Intent(context, MainActivity::class.java))
    }
}
