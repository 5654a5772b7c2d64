/*
 * Shows a confirmation popover for removing one user from the bike held in Singleton.
 * onViewCreated fills the texts with the user's display name and wires the four buttons. The
 * confirm button sends disconnectUser on an IO thread and passes the reply to handleResponse or
 * handleError on the main thread. Cancel, close and a tap on the background all go through
 * onBackPressed, which removes this fragment. Requests still in flight are disposed when the view
 * is destroyed.
 */
package com.quadedex.connectedride.fragments.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException
import retrofit2.Response

/**
 * The user and the listener are fixed at construction, and the listener is only called after a
 * successful removal.
 */
class PopoverRemoveUserFragment(
    val user: UserExtendedResponse,
    val callback: OnUserDeletedListener
) : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * clear, unlike dispose, leaves the container usable, so subscriptions added after the view is
     * recreated still run.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }


    /**
     * userListUpdated is called once for each successful removal, after the cached list has been
     * pruned.
     */
    interface OnUserDeletedListener {
        fun userListUpdated()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_popover_two_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An email is used only when both names are empty; first "Ann" with last "" gives "Ann "
        // with a trailing space.
        val name = if (user.first_name.isEmpty() && user.last_name.isEmpty()) {
            user.email
        } else {
            "${user.first_name} ${user.last_name}"
        }

        val continueButton = requireView().findViewById<Button>(R.id.continueAction)
        continueButton.text = getString(R.string.removeUser, name)

        val popoverTitle = requireView().findViewById<TextView>(R.id.popoverTitle)
        popoverTitle.text = getString(R.string.removeUserTitle)

        val popoverDescription = requireView().findViewById<TextView>(R.id.popoverDescription)
        // The name is passed twice because the description string takes two arguments.
        popoverDescription.text = getString(R.string.removeUserDescription,name, name)

        requireView().findViewById<Button>(R.id.continueAction)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The token is read from shared preferences on every tap, so a token stored
                    // after the popover opened is still used.
                    val token = "Bearer ${
                        SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                            activity as AppCompatActivity,
                            getString(R.string.access_token)
                        )
                    }"
                    val service =
                        VyberApiService.create(activity as AppCompatActivity, false)
                    // With no bike in Singleton, id 0 is sent. Each tap adds a new subscription
                    // and sends a new request.
                    disposables.add(service.disconnectUser(
                        Singleton.bike?.id ?: 0,
                        user.id,
                        token,
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this@PopoverRemoveUserFragment::handleResponse, this@PopoverRemoveUserFragment::handleError))

                }
            })

        requireView().findViewById<Button>(R.id.cancelAction)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onBackPressed()
                }
            })

        // A tap on the background container dismisses the popover just like the cancel and close
        // buttons.
        requireView().findViewById<ConstraintLayout>(R.id.clContainer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onBackPressed()
                }
            })

        requireView().findViewById<ImageButton>(R.id.close)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onBackPressed()
                }
            })
    }

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(
            activity as AppCompatActivity,
            this@PopoverRemoveUserFragment,
            true
        )
    }

    private fun handleResponse(response: Response<Any>) {
        // An error status arrives here too and goes to handleError. The cached bike's user list is
        // pruned before the listener fires, so userListUpdated sees the list without this user.
        if (!response.isSuccessful) return handleError(HttpException(response))
        // List.minus removes only the first element equal to user; if the list is null it stays
        // null.
        Singleton.bike?.users = Singleton.bike?.users?.minus(user)
        callback.userListUpdated()
        ToastMessageHelpers.showSuccessToast(activity as AppCompatActivity, "Gebruiker is verwijderd")
        FragmentManagerProvider.deleteFragment(
            activity as AppCompatActivity,
            this@PopoverRemoveUserFragment
        )
    }

    /**
     * Receives both transport failures and non-success HTTP replies wrapped by handleResponse.
     */
    private fun handleError(error: Throwable) {
        // The current fragment is removed before the toast appears, so the error message shows
        // over the screen underneath.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)

        Toast.makeText(context, "Error " + error.localizedMessage, Toast.LENGTH_SHORT)
            .show()
    }
}
