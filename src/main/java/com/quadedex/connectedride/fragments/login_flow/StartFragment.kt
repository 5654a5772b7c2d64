package com.quadedex.connectedride.fragments.login_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.addFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.deleteCurrentFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.replaceFragment
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider.Companion.readStringFromSharedPreferencesNullable
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Entry screen of the login flow; it offers register and login and skips itself when a stored
 * token still loads a profile.
 */
class StartFragment : Fragment() {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_start, container, false)
        val accessTokenKey = getString(R.string.access_token)
        // A null token means no one has logged in, so no request is made and the buttons stay in
        // use.
        val accessToken = readStringFromSharedPreferencesNullable(
            activity as AppCompatActivity,
            accessTokenKey
        )
        // A stored token means the user may still be logged in; load the profile to skip this screen
        if (accessToken != null) {
            val apiService = VyberApiService.create(activity as AppCompatActivity)
            // The stored token is sent as a bearer credential in the form "Bearer <token>".
            disposables.add(apiService.showProfile("Bearer " + accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleResponse, this::handleError))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Register is added on top of this screen, while login replaces it.
        requireView().findViewById<Button>(R.id.register).setOnClickListener {
            addFragment(activity as AppCompatActivity, RegisterFragment(), true)
        }
        requireView().findViewById<Button>(R.id.login).setOnClickListener {
            replaceFragment(activity as AppCompatActivity, LoginFragment(), true)
        }
    }

    /**
     * The profile and its bikes are cached globally before this screen is removed, so the bikes
     * screen can read them.
     */
    private fun handleResponse(data: UserExtendedResponse) {
        Singleton.user = data
        Singleton.bikes = data.bikes
        // The activity may already be gone when the reply arrives; the loader is removed and the
        // bikes screen shown only while it is still attached.
        if (activity != null) {
            deleteCurrentFragment(activity as AppCompatActivity)
            replaceFragment(activity as AppCompatActivity, BikesFragment())
        }
    }

    /**
     * Any failure, such as an expired token, removes the loader, while still attached, and shows no
     * message.
     */
    private fun handleError(t: Throwable) {
        if (activity != null) deleteCurrentFragment(activity as AppCompatActivity)
    }
}
