/*
 * Runs the QR scanning screen: it requests the camera permission when it is missing and sets the
 * ZBar scanner to decode only QR codes, with this fragment handling results. The camera starts in
 * onResume and stops in onPause. Each decoded code is sent with the stored bearer token to the
 * qrCode endpoint. A reply with a nonzero lora_id moves to AddBikeFragment, while a zero lora_id
 * or an HTTP error resumes the preview and shows a toast. Pending requests live in disposables and
 * are cleared when the view is destroyed, and back navigation depends on whether Singleton.bikes
 * holds any bikes.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.components.PopoverManualBikeIdFragment
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.collections.listOf

import me.dm7.barcodescanner.zbar.BarcodeFormat
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

import retrofit2.HttpException

class ScanQRCodeFragment : Fragment(), ZBarScannerView.ResultHandler, ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * Replies call requireView(), which throws once the view is gone, so they must be cut off
     * here; clear() rather than dispose() lets the same composite accept requests if the view is
     * created again.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
    /**
     * The request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    val MY_PERMISSIONS_REQUEST_READ_CAMERA = 1
    /**
     * Torch state toggled by the light button; a new fragment instance starts with the torch off.
     */
    private var flashLightEnabled = false

    /**
     * With at least one bike in Singleton.bikes, back leads to the bike list; with none, it
     * returns to the first-bike screen.
     */
    override fun onBackPressed() {
        if (!Singleton.bikes.isEmpty())
            FragmentManagerProvider.replaceFragment(requireActivity() as AppCompatActivity, BikesFragment())
        else
            FragmentManagerProvider.replaceFragment(requireActivity() as AppCompatActivity, ScanFirstBikeFragment())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_qr_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The scanner below is configured whatever the permission state; the request is only made
        // when the permission is not already granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(requireActivity() as AppCompatActivity,
                arrayOf(Manifest.permission.CAMERA),
                MY_PERMISSIONS_REQUEST_READ_CAMERA)
        }

        // After a decoded result the scanner waits for resumeCameraPreview, which is why the
        // no-LoRa and error paths call it before scanning can continue.
        requireView().findViewById<ZBarScannerView>(R.id.scanner).setResultHandler(this)
        requireView().findViewById<ZBarScannerView>(R.id.scanner).setFormats(listOf(BarcodeFormat.QRCODE))

        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            FragmentManagerProvider.replaceFragment(requireActivity() as AppCompatActivity, ManualBikeIdInputFragment())
        }

        requireView().findViewById<LinearLayout>(R.id.manualInputRegion).setOnClickListener {
            // The manual-input popover and the info screen are added over this screen, while close
            // replaces it.
            FragmentManagerProvider.addFragment(requireActivity() as AppCompatActivity, PopoverManualBikeIdFragment(), true)
        }

        requireView().findViewById<ImageButton>(R.id.info).setOnClickListener {
            FragmentManagerProvider.addFragment(requireActivity() as AppCompatActivity, QRScanInfoFragment(), true)
        }

        requireView().findViewById<ImageButton>(R.id.light).setOnClickListener {
            try {
                // The flag flips before setFlash, so if setFlash throws, the flag stays flipped
                // and the icon keeps its old colour; for example, false becomes true on a failed
                // tap, and the next tap sets it back to false.
                flashLightEnabled = !flashLightEnabled
                requireView().findViewById<ZBarScannerView>(R.id.scanner).setFlash(flashLightEnabled)
                requireView().findViewById<ImageButton>(R.id.light).setColorFilter(ContextCompat.getColor(requireContext(),if (flashLightEnabled) R.color.lightYellow else R.color.darkTextColor))
            } catch (ex: Exception) {
                // Failures while toggling the flash are ignored
            }
        }
    }

    override fun handleResult(result: Result?) {
        val authToken = "Bearer " + SharedPreferencesManagerProvider.readStringFromSharedPreferences(requireActivity() as AppCompatActivity, getString(R.string.access_token))
        disposables.add(VyberApiService
            .create(requireActivity() as AppCompatActivity, false)
            .qrCode(result?.contents as String, authToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bikeResponse  ->
                    handleResponse(bikeResponse)
                },
                {
                    handleError(it)
                }))
    }

    private fun handleResponse(bikeResponse: BikeScanResponse) {
        // A lora_id of exactly 0 counts as no LoRa, which gives a toast and more scanning; any
        // other value passes the whole response to AddBikeFragment.
        if (bikeResponse.lora_id == 0) {
            handleNoLora()
        } else {
            FragmentManagerProvider.replaceFragment(requireActivity() as AppCompatActivity, AddBikeFragment(bikeResponse), true)
        }
    }

    private fun handleNoLora() {
        requireView().findViewById<ZBarScannerView>(R.id.scanner).resumeCameraPreview(this)
        ToastMessageHelpers.showErrorToast(requireActivity() as AppCompatActivity, getString(R.string.errorNoLora))
    }

    private fun handleError(error: Throwable) {
        requireView().findViewById<ZBarScannerView>(R.id.scanner).resumeCameraPreview(this)
        // Only HTTP errors carry a parsable error body
        if (error !is HttpException) return
        // The error body is parsed into a list, and only its first message is shown.
        val errors = parseErrors(error)
        ToastMessageHelpers.showErrorToast(requireActivity() as AppCompatActivity, getFirstError(errors))
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<ZBarScannerView>(R.id.scanner).startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Stopping the camera here keeps it off while the screen is not in the foreground;
        // onResume starts it again.
        requireView().findViewById<ZBarScannerView>(R.id.scanner).stopCamera()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Both the grant and the denial branch only return, so neither outcome changes the
            // scanner state here.
            MY_PERMISSIONS_REQUEST_READ_CAMERA -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                } else {

                }
                return
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

}
