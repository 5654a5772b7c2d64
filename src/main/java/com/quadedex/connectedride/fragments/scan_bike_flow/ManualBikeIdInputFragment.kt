/*
 * Lets the user type a bike's bin and look it up on the server, or switch to the QR scanner
 * instead. connectBike reads the stored access token, sends the qrCode request on an IO thread,
 * and delivers the result to handleResponse or handleError on the main thread. A successful result
 * moves on to AddBikeFragment. Back navigation goes to BikesFragment when Singleton.bikes holds
 * any entries, and to ScanFirstBikeFragment otherwise.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.networking.VyberApiService
import com.quadedex.connectedride.extensions.ToastMessageHelpers

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_manual_bike_id_input.view.*

import retrofit2.HttpException

class ManualBikeIdInputFragment : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear() is used instead of dispose(), so the container still accepts new subscriptions
        // if this same fragment instance gets a new view later.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manual_bike_id_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().continueAction.setOnClickListener {
            connectBike()
        }

        requireView().btnScanQRCode.setOnClickListener {
            scanBikeAction()
        }

        requireView().ivBack.setOnClickListener {
            onBackPressed()
        }

    }

    /**
     * The Disposable from subscribe is kept, so the request is dropped if the fragment leaves
     * before it finishes.
     */
    @SuppressLint("CheckResult")
    private fun connectBike() {
        // The token is read fresh on each tap under the key from the access_token string resource,
        // then prefixed with "Bearer " to form the Authorization value.
        val bearer = "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))}"
        val apiService = VyberApiService.create(activity as AppCompatActivity, false)

        // The bin field text is sent exactly as typed, even when empty. Results are switched to
        // the main thread because both handlers start fragment transactions or show a toast.
        val observable: Observable<BikeScanResponse> =
            apiService.qrCode(requireView().bin.text.toString(), bearer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // Each tap adds a new subscription and earlier ones stay active, so repeated taps can have
        // several lookups in flight at once.
        disposables.add(observable
            .subscribe(
                {
                    handleResponse(it)
                },
                { handleError(it) }
            ))
    }

    private fun handleResponse(bikeResponse: BikeScanResponse) {
        // The server's BikeScanResponse is passed straight to AddBikeFragment, so this screen
        // keeps no copy of it.
        FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, AddBikeFragment(bikeResponse), true)
    }
    
    private fun scanBikeAction() {
        FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, ScanQRCodeFragment())
    }

    private fun handleError(error: Throwable) {
        // A network or parsing failure is not an HttpException and has no errors to parse.
        val firstErrorMessage = if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden"
        // When the error is an HttpException, the toast shows the first message that parseErrors
        // extracts from the response; any other error gets the fixed fallback text.
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, firstErrorMessage)
    }

    override fun onBackPressed() {
        // Because the choice is made from Singleton.bikes at the moment back is pressed, adding a
        // bike elsewhere changes where back leads.
        if (Singleton.bikes.isNotEmpty()) {
            FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, BikesFragment())
        } else {
            FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, ScanFirstBikeFragment())
        }
    }
}
