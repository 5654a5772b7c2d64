/*
 * Popover where the user enters an e-mail address or phone number to invite someone to the bike
 * held in Singleton.bike. Pressing continue builds a Bearer header from the stored access token
 * and calls inviteUserByEmail. The call runs on the io scheduler and its result comes back on the
 * main thread. On success, the returned user list replaces the bike's users, fragments are
 * removed, a success toast is shown and the listener is notified. On failure, an error toast is
 * shown and the current fragment is removed. The close button, the container view and the back
 * action all dismiss the popover through onBackPressed.
 */
package com.quadedex.connectedride.fragments.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.closeKeyboard
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.InviteUserData
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * InviteUserFragment
 *
 * Popover for inviting another user to the current bike by e-mail or phone
 *
 */

class InviteUserFragment constructor(private val listener: OnUserInvitedListener) : Fragment(), ActivityActions {

    /**
     * Actions to perform when the back button is pressed
     */

    override fun onBackPressed() {
        // Hides the keyboard opened for the input field before the popover is removed.
        closeKeyboard(activity as AppCompatActivity)
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_popover_invite_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            onBackPressed()
        }

        // Tapping the container view dismisses the popover in the same way as the close button.
        requireView().findViewById<ConstraintLayout>(R.id.frContainer).setOnClickListener {
            onBackPressed()
        }

        requireView().findViewById<Button>(R.id.continueAction).setOnClickListener {

            // The header is rebuilt from shared preferences on every click, so the token stored at
            // that moment is the one sent.
            val authToken = "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))}"
            val service = VyberApiService.create(activity as AppCompatActivity)
            // With no current bike, id 0 is sent.
            val bikeID = Singleton.bike?.id ?: 0
            // The raw text is sent without trimming. An empty field still triggers the request.
            val emailOrPhone = requireView().findViewById<EditText>(R.id.emailOrPhoneText).text.toString()

            // Results are observed on the main thread because both handlers change fragments and
            // show toasts. Each click sends a new request.
            service.inviteUserByEmail(bikeID, InviteUserData(emailOrPhone), authToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {response -> handleResponse(response)},
                    {error -> handleError(error)}
                )

            // Runs right after subscribing and does not wait for the reply.
            closeKeyboard(activity as AppCompatActivity)
        }
    }

    /**
     * Handles the response from the api service and updates the user list for the bike
     *
     * @param [response] a list of bike user objects
     */

    private fun handleResponse(response: List<UserExtendedResponse>) {
        // The bike's user list is replaced with the server's full list, so other code that reads
        // Singleton.bike sees the invited user. This does nothing when there is no bike.
        Singleton.bike?.users = response
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        // Follows deleteCurrentFragment with a removal of this popover by reference.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
        ToastMessageHelpers.showSuccessToast(activity as AppCompatActivity, "Gebruiker is uitgenodigd")
        // The listener is called last, after Singleton has been updated, and receives the same
        // list.
        listener.userListUpdated(response)
    }

    /**
     * The response when the actions fails
     *
     * @param [error] The error object
     */

    private fun handleError(error: Throwable) {
        // On failure, Singleton.bike is left unchanged and the listener is not called.
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, "Gebruiker kon niet worden uitgenodigd.")
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
    }

    /**
     * Interface definition for a callback to be invoked when the user list is updated
     *
     */

    interface OnUserInvitedListener {
        /**
         * Receives the complete list returned by the server, not only the newly invited user.
         */
        fun userListUpdated(userList : List<UserExtendedResponse>)
    }
}
