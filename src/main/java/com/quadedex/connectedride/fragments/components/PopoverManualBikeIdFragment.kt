/*
 * A popover where the user types a bike identifier and sends it to the API service's qrCode
 * request, with the stored access token as a Bearer header. The request runs on the IO scheduler
 * and its result comes back on the main thread. A reply whose lora_id is 0 closes the popover and
 * shows a toast; any other reply removes it and opens AddBikeFragment with that reply. Failures
 * also remove the popover, with a toast only for HTTP errors. The close button, the background
 * container and back all dismiss through onBackPressed.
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
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.fragments.scan_bike_flow.AddBikeFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class PopoverManualBikeIdFragment : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * clear() disposes the pending requests but keeps the composite usable, so requests can still
     * be added if the view is created again.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_popover_manual_bike_id, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each tap builds a new service and a new request, so repeated taps send repeated
        // requests, each one tracked in disposables.
        view.findViewById<Button>(R.id.continueAction).setOnClickListener {
            val apiService: VyberApiService =
                VyberApiService.create(requireActivity() as AppCompatActivity)
            // The token is read from shared preferences under the key held in the access_token
            // string resource.
            val bearerToken = "Bearer ${
                SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                    requireActivity() as AppCompatActivity, getString(R.string.access_token)
                )
            }"
            // The text is read when the button is tapped and sent as typed, with no trimming or
            // validation.
            val input =
                requireView().findViewById<EditText>(R.id.bin)

            // subscribeOn moves the network call off the main thread; observeOn brings both
            // handlers back to it so they can change fragments and show toasts.
            val apiCall =
                apiService.qrCode(input.text.toString(), bearerToken)
                    .subscribeOn(
                        Schedulers.io()
                    ).observeOn(AndroidSchedulers.mainThread())

            // The returned Disposable is kept, so the request is dropped if this fragment is
            // removed before it completes.
            disposables.add(apiCall.subscribe(
                { bikeResponse: BikeScanResponse ->
                    handleResponse(
                        bikeResponse
                    )
                }
            ) { error: Throwable -> handleError(error) })

            // The keyboard closes right after the request is subscribed, without waiting for the
            // reply.
            closeKeyboard(requireActivity() as AppCompatActivity)
        }
        view.findViewById<ImageButton>(R.id.close).setOnClickListener {
            onBackPressed()
        }
        // A tap anywhere on the background container dismisses the popover, the same as the close
        // button.
        view.findViewById<ConstraintLayout>(R.id.clContainer).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The popover is removed before the error is checked, so errors that are not HTTP errors close
     * it with no message.
     */
    fun handleError(error: Throwable?) {
        FragmentManagerProvider.deleteCurrentFragment(requireActivity() as AppCompatActivity)
        // Only HTTP errors carry an error body that can be parsed
        if (error !is HttpException) return
        // The toast shows the first message parsed from the HTTP error body.
        ToastMessageHelpers.showErrorToast(
            requireActivity() as AppCompatActivity,
            getFirstError(parseErrors(error))
        )
    }

    fun handleResponse(bikeResponse: BikeScanResponse) {
        // A lora_id of 0 is the only value that counts as no LoRa; for example 0 shows
        // errorNoLora, while 7 opens AddBikeFragment.
        if (bikeResponse.lora_id == 0) handleNoLora()
        else {
            FragmentManagerProvider.deleteCurrentFragment(
                requireActivity() as AppCompatActivity
            )
            // The whole response is passed to AddBikeFragment, which is shown in place of the
            // current screen.
            FragmentManagerProvider.replaceFragment(
                requireActivity() as AppCompatActivity, AddBikeFragment(
                    bikeResponse
                ), true
            )
        }
    }

    private fun handleNoLora() {
        FragmentManagerProvider.deleteCurrentFragment(requireActivity() as AppCompatActivity)
        ToastMessageHelpers.showErrorToast(
            requireActivity() as AppCompatActivity,
            getString(R.string.errorNoLora)
        )
    }

    /**
     * The close button, the background tap and the system back action all end here.
     */
    override fun onBackPressed() {
        closeKeyboard(requireActivity() as AppCompatActivity)
        FragmentManagerProvider.deleteFragment(
            requireActivity() as AppCompatActivity,
            this,
            true
        )
    }
}
