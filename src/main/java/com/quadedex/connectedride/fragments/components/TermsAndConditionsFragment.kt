/*
 * Sets the top bar title, then loads the terms and conditions from the API with the stored access
 * token and passes the reply or the error to the handlers inherited from InfoViewFragment.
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

/**
 * Shows the terms and conditions in the InfoViewFragment layout.
 */
class TermsAndConditionsFragment : InfoViewFragment() {
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // The parent's onViewCreated runs first, before this fragment touches the view or starts
        // its request.
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvTopBar).text = "Algemene voorwaarden"
        // The request runs on the IO scheduler and is observed on the main thread, where the
        // handlers can touch views; the subscription goes into the inherited disposables
        // container, which decides when it is disposed.
        disposables.add(VyberApiService.create(activity as AppCompatActivity, false)
                .termsAndConditions("Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleResponse, this::handleError))
    }
}
