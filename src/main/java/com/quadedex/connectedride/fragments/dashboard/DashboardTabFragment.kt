/*
 * Shows the cached bike from Singleton.bike (model name, image, battery bar, anti-theft and kill
 * state) and lets the rider turn anti-theft on or off through VyberApiService. Every UI setter
 * reads Singleton.bike and restyles views through requireView(), so the setters only work while
 * the view exists. A tap on the anti-theft button sends enable or disable depending on the cached
 * flag. handleResponse writes the returned flag back into Singleton.bike, removes a
 * LoadingFragment left on top, and redraws the lock UI. All requests are held in disposables and
 * cleared when the view is destroyed.
 */
package com.quadedex.connectedride.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.constants.NetworkingConstants
import com.quadedex.connectedride.fragments.MasterHolderFragment
import com.quadedex.connectedride.fragments.components.LoadingFragment
import com.quadedex.connectedride.fragments.components.PopoverViewFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.models.BikeAntiTheftResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class DashboardTabFragment : Fragment() {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * clear() rather than dispose() keeps the CompositeDisposable usable, so a recreated view can
     * add new requests. Clearing before super stops late replies from reaching handlers that call
     * requireView() on a destroyed view.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    private var lockModeChanged: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate Layout
        return inflater.inflate(R.layout.fragment_tab_dashboard, container, false)
    }

    /**
     * The URL is BASE_IMAGE_PATH followed directly by the model's image_url, with no separator
     * added here.
     */
    private fun setBikeImage() {
        // Load image
        Picasso.get()
            .load(NetworkingConstants.BASE_IMAGE_PATH + Singleton.bike?.model?.image_url)
            .into(requireView().findViewById<ImageView>(R.id.ivBike))
    }

    // View created
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set Bike
        requireView().findViewById<TextView>(R.id.bikeModel).text = Singleton.bike?.model?.name

        // Set Holders
        setLockUI()
        // Runs only after onCreateView has returned the inflated layout, because each setter looks
        // up views with requireView().
        setKillModeUI()
        setBatteryLevel()
        setBikeImage()

        // Access Token
        val accessToken = "Bearer " + SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))

        // Find a Bike Button
        requireView().findViewById<ImageButton>(R.id.pin).setOnClickListener {
            // Pushes the find-a-bike screen through the shared fragment helper on top of the
            // dashboard.
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, FindABikeFragment())
        }

        // Anti-theft mode
        requireView().findViewById<ImageButton>(R.id.btnAntiTheft).setOnClickListener {
            lockModeChanged = true
            // The request is chosen from the cached flag at tap time: enabled sends disable,
            // otherwise enable. The flag only changes in handleResponse, so taps made before a
            // reply arrives send the same request again.
            if (isBikeAntiTheftEnabled()) {
                // Bike id falls back to 0 when no bike is cached. The call runs on the io
                // scheduler and delivers on the main thread because both handlers touch views.
                disposables.add(VyberApiService
                    .create(activity as AppCompatActivity)
                    .disableAntiTheftProtection(Singleton.bike?.id ?: 0, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::handleResponse, ::handleError))
            } else if (!isBikeAntiTheftEnabled()) {
                disposables.add(VyberApiService
                    .create(activity as AppCompatActivity)
                    .enableAntiTheftProtection(Singleton.bike?.id ?: 0, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::handleResponse, ::handleError))
            }
        }

        // Kill mode
        requireView().findViewById<ImageButton>(R.id.killMode).setOnClickListener {

            // A bike that is not killed opens the default popover with no message.
            if (!isBikeKilled()) {
                FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    PopoverViewFragment.newInstance()
                )
            }

            // A killed bike opens the popover with the bikeSwitchOff text instead.
            if (isBikeKilled()) {
                FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    PopoverViewFragment.newInstance(getString(R.string.bikeSwitchOff))
                )
            }
        }
    }

    internal fun handleResponse(bikeAntiTheftResponse: BikeAntiTheftResponse) {
        // Store the new anti-theft state on the cached bike
        Singleton.bike?.anti_theft_enabled = bikeAntiTheftResponse.anti_theft_enabled

        // Remove the loading fragment
        if (MasterHolderFragment().getCurrentFragment(activity as AppCompatActivity) is LoadingFragment) {
            // Pops only when the top fragment is a LoadingFragment, so a reply never removes some
            // other screen the user has opened.
            FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        }

        // Set UI
        setLockUI()
    }

    /**
     * The cached anti-theft flag is left unchanged on failure, so the button keeps its previous
     * look.
     */
    internal fun handleError(throwable: Throwable) {
        // Remove the loading fragment
        if (MasterHolderFragment().getCurrentFragment(activity as AppCompatActivity) is LoadingFragment) {
            FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        }

        // Shows the throwable's localized message after the "Error " prefix as a short toast.
        Toast.makeText(context, "Error " + throwable.localizedMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Enabled gives a dark icon tint, the enable background and a visible label. Otherwise the
     * icon is white, the background is the disable one, and the label is INVISIBLE, so it keeps
     * its space in the layout.
     */
    private fun setLockUI() {
        if (isBikeAntiTheftEnabled()) {
            requireView().findViewById<ImageButton>(R.id.btnAntiTheft).setColorFilter(ContextCompat.getColor(requireContext(), R.color.darkTextColor))
            requireView().findViewById<ImageButton>(R.id.btnAntiTheft).setBackgroundResource(R.drawable.round_dashboard_button_enable)
            requireView().findViewById<TextView>(R.id.antiTheftMode).visibility = View.VISIBLE
        } else if (!isBikeAntiTheftEnabled()) {
            requireView().findViewById<ImageButton>(R.id.btnAntiTheft).setColorFilter(ContextCompat.getColor(requireContext(), R.color.white))
            requireView().findViewById<ImageButton>(R.id.btnAntiTheft).setBackgroundResource(R.drawable.round_dashboard_button_disable)
            requireView().findViewById<TextView>(R.id.antiTheftMode).visibility = View.INVISIBLE
        }
    }

    /**
     * Same two styles as the lock button, but with no label to toggle.
     */
    private fun setKillModeUI() {
        if (isBikeKilled()) {
            requireView().findViewById<ImageButton>(R.id.killMode).setColorFilter(ContextCompat.getColor(requireContext(), R.color.darkTextColor))
            requireView().findViewById<ImageButton>(R.id.killMode).setBackgroundResource(R.drawable.round_dashboard_button_enable)
        } else if (!isBikeKilled()) {
            requireView().findViewById<ImageButton>(R.id.killMode).setColorFilter(ContextCompat.getColor(requireContext(), R.color.white))
            requireView().findViewById<ImageButton>(R.id.killMode).setBackgroundResource(R.drawable.round_dashboard_button_disable)
        }
    }

    private fun setBatteryLevel() {
        var batteryPercentage = Singleton.bike?.battery_percentage ?: "0"
        var numberValue: Double = batteryPercentage.toDouble()

        // Array of layouts for iteration
        var layouts = arrayOf<LinearLayout>(
            requireView().findViewById<LinearLayout>(R.id.firstBatteryStep),
            requireView().findViewById<LinearLayout>(R.id.secondBatteryStep),
            requireView().findViewById<LinearLayout>(R.id.thirdBatteryStep),
            requireView().findViewById<LinearLayout>(R.id.fourthBatteryStep),
            requireView().findViewById<LinearLayout>(R.id.fifthBatteryStep)
        )

        // One segment per started 20 percent
        var counter: Int = 0
        // Each pass lights one segment. For example, 45 lights three (45, 25, 5, then -15 stops),
        // and 100 lights all five (100, 80, 60, 40, 20, then 0 stops). A value of 0 or less lights
        // none and leaves the segments as the layout drew them.
        while (numberValue > 0) {
            numberValue -= 20
            layouts[counter].setBackgroundResource(R.drawable.battery_positive_segment)
            counter += 1
        }
    }

    // Is Bike Killed
    private fun isBikeKilled(): Boolean {
        // No cached bike counts as not killed.
        val bike = Singleton.bike
        if (bike != null) {
            if (bike.is_killed) {
                return true
            }
        }
        return false
    }

    // Is Bike Anti-theft enabled
    private fun isBikeAntiTheftEnabled(): Boolean {
        // No cached bike counts as anti-theft off, so a tap sends the enable request.
        val bike = Singleton.bike
        if (bike != null) {
            if (bike.anti_theft_enabled) {
                return true
            }
        }
        return false
    }
}
