/*
 * Shows the privacy policy in the InfoViewFragment layout. After the base setup, it sets the top
 * bar title and requests the policy with the stored access token. The result is handed to the
 * inherited handleResponse and handleError.
 */
package com.quadedex.connectedride.fragments.components

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PrivacyPolicyFragment : InfoViewFragment() {
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Called first so the base view setup is done before the title and request are added.
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvTopBar).apply {
            text = "Privacybeleid"
        }
        // Builds a fresh service with false as its second argument, and observes the result on the
        // main thread.
        val call = VyberApiService.create(activity as AppCompatActivity, false)
                .privacyPolicy("Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        // The subscription is kept and disposed with the view, so the handlers never run after
        // this fragment's view is gone.
        disposables.add(call.subscribe(this::handleResponse, this::handleError))
    }
}
