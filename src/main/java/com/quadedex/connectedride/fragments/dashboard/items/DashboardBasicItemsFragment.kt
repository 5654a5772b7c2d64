/*
 * Shows a bike dashboard panel with kill-mode and movement alerts, a five-digit odometer and a
 * maintenance countdown, all read from the shared `Singleton.bike`. When the view is created, the
 * three setters render whatever bike is already stored. `onResume` fetches the bike at once and
 * then every 60 seconds through a self-reposting `Runnable`, which `onPause` removes. Each
 * response replaces `Singleton.bike` and re-runs the same three setters, so they must cope with
 * being called many times. Subscriptions share one `CompositeDisposable` that `onDestroyView`
 * clears, and every failure shows the same error toast.
 */
package com.quadedex.connectedride.fragments.dashboard.items

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.fragments.components.PopoverViewFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DashboardBasicItemsFragment : Fragment() {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * `Handler()` with no argument binds to the looper of the thread that constructs the fragment,
     * so the refresh callbacks run on that thread.
     */
    private var handler = Handler()
    private var runnable: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_basic_dashboard_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBikeKilledUI()
        setMileage()
        setMaintenance()
    }

    override fun onResume() {
        getBikeInfo()
        // refresh the bike info every minute while visible
        runnable = Runnable {
            // The runnable re-posts itself before fetching, so each run schedules the next one a
            // minute later. The chain continues until `onPause` removes the pending callback.
            runnable?.let { handler.postDelayed(it, 60000) }
            getBikeInfo()
        }
        // The first scheduled tick is delayed a full minute; the immediate load comes from the
        // `getBikeInfo` call above. Each resume builds a new runnable, and `onPause` removes only
        // the one currently stored.
        handler.postDelayed(runnable!!, 60000)
        super.onResume()
    }

    private fun getBikeInfo() {
        val token =
            "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences((activity as AppCompatActivity), getString(R.string.access_token))}"

        // The bike id falls back to 0 when no bike is stored. The request runs on the io scheduler
        // and is observed on the main thread, so the handlers can touch views.
        disposables.add(VyberApiService.create((activity as AppCompatActivity), false).bike(Singleton.bike?.id ?: 0, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleBikeResponse, this::handleError))
    }

    private fun handleBikeResponse(bikeScanResponse: BikeScanResponse) {
        // The response is stored before the redraw because every setter reads only
        // `Singleton.bike`.
        Singleton.bike = bikeScanResponse
        refreshBikeInfo()
    }

    private fun refreshBikeInfo() {
        setBikeKilledUI()
        setMileage()
        setMaintenance()
    }

    override fun onPause() {
        // Without this removal the chain would keep fetching while paused.
        runnable?.let { handler.removeCallbacks(it) }

        super.onPause()
    }

    /**
     * Comparing with `== true` treats a missing bike or a null flag as false; the same holds for
     * the two checks below.
     */
    private fun isBikeKilled() = Singleton.bike?.is_killed == true

    private fun isAntiTheftEnabled() = Singleton.bike?.anti_theft_enabled == true

    private fun isMovementDetected() = Singleton.bike?.movement_detected == true

    private fun setBikeKilledUI() {
        // A refresh after the state clears hides the panels again.
        requireView().findViewById<ConstraintLayout>(R.id.clKillMode).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.clMovementDetected).visibility = View.GONE
        // The click listener is set again on each refresh and replaces the previous one.
        if (isBikeKilled()) {
            val clKillMode = requireView().findViewById<ConstraintLayout>(R.id.clKillMode)
            clKillMode.visibility = View.VISIBLE

            val callVyber = requireView().findViewById<Button>(R.id.callVyber)
            callVyber.setOnClickListener {
                FragmentManagerProvider.addFragment(
                    (activity as AppCompatActivity),
                    PopoverViewFragment.newInstance(getString(R.string.bikeSwitchOff))
                )
            }
        }

        // The movement panel needs both anti-theft and movement detection to be set.
        if (isAntiTheftEnabled() && isMovementDetected()) {
            val clMovementDetected = requireView().findViewById<ConstraintLayout>(R.id.clMovementDetected)
            clMovementDetected.visibility = View.VISIBLE

            val ignoreMovementBtn = requireView().findViewById<Button>(R.id.btnIgnoreMovement)
            ignoreMovementBtn.setOnClickListener {
                val token =
                    "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences((activity as AppCompatActivity), getString(R.string.access_token))}"

                // This asks the server to reset the movement flag. `handleResponse` only hides the
                // panel and leaves `Singleton.bike` unchanged, so the panel returns only if a
                // later refresh still reports movement.
                disposables.add(VyberApiService.create((activity as AppCompatActivity), false).resetMovementDetected(
                    Singleton.bike?.id ?: 0, token
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleResponse, this::handleError))
            }
        }
    }


    fun handleResponse(response: BikeScanResponse) {
        val clMovementDetected = requireView().findViewById<ConstraintLayout>(R.id.clMovementDetected)
        clMovementDetected.visibility = View.GONE
    }

    /**
     * Fetch and reset failures share this toast; the throwable is not inspected.
     */
    fun handleError(error: Throwable) {
        ToastMessageHelpers.showErrorToast((activity as AppCompatActivity), "Er is iets fout gegaan")
    }


    private fun setMileage() {
        val mileageStr = Singleton.bike?.mileage ?: "0"

        // The fraction is truncated, so "12345.9" becomes 12345.
        var newMileage = mileageStr.toDouble().toInt()

        // The value is clamped to five digits because there are only five digit views.
        if (newMileage > 99999) {
                newMileage = 99999
        }


        val digits = mutableListOf<TextView>(
            requireView().findViewById(R.id.tvMileageCount1),
            requireView().findViewById(R.id.tvMileageCount2),
            requireView().findViewById(R.id.tvMileageCount3),
            requireView().findViewById(R.id.tvMileageCount4),
            requireView().findViewById(R.id.tvMileageCount5))

        // The string is reversed so index 0 is the units digit in `tvMileageCount1`. For example,
        // 372 writes 2, 7 and 3 into slots 1 to 3. Slots 4 and 5 keep whatever text they already
        // had.
        newMileage.toString().reversed().forEachIndexed { index, c ->
            digits[index].text = c.toString()
        }
    }

    private fun setMaintenance() {
        if (Singleton.bike?.maintenance_threshold != null) {
            val maintenanceKm = Singleton.bike?.maintenance_threshold?.distance ?: 0
            val mileage = Singleton.bike?.mileage?.toDouble()?.toInt() ?: 0

            // `parse` throws `ParseException` if the date does not match yyyy-MM-dd. The date is
            // read as midnight in the default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("nl"))
            val maintenanceSeconds = sdf.parse(Singleton.bike?.maintenance_threshold?.date).time / 1000
            val currentSeconds = Date().time / 1000
            // A threshold date already in the past skips to the immediate-maintenance message
            // below.
            if (maintenanceSeconds >= currentSeconds) {
                // The kilometres left until maintenance, e.g. threshold 10000 with mileage 9700
                // gives 300.
                val kilometersLeft = (maintenanceKm - mileage)

                // Zero or negative kilometres left also gives the immediate-maintenance message.
                if (kilometersLeft > 0) {
                    // Under 500 km the distance is shown instead of the time left.
                    if (kilometersLeft < 500) {
                        val numberOfDays = requireView().findViewById<TextView>(R.id.numberOfDays)
                        numberOfDays.text = "$kilometersLeft km"

                    } else {
                        // `diff` is the number of seconds until the threshold date. 2592000 is 30
                        // days of 86400 seconds each.
                        val diff = maintenanceSeconds - currentSeconds

                        // ...within 30 days
                        if (diff <= 2592000) {
                            val numberOfDays =
                                requireView().findViewById<TextView>(R.id.numberOfDays)
                            // Integer division truncates, so 864000 seconds gives 10 dagen and
                            // 950000 gives 10 as well.
                            val diffDagen = (diff / 86400).toInt()
                            numberOfDays.text = "$diffDagen dagen"

                            // ...30 days or more
                        } else if (diff >= 2592000) {
                            val numberOfDays =
                                requireView().findViewById<TextView>(R.id.numberOfDays)
                            // Months here are 30-day blocks, so 5184000 seconds gives 2 and
                            // 5000000 gives 1.
                            val diffMaanden = (diff / 2592000).toInt()
                            numberOfDays.text = getString(R.string.maintenanceMonths, diffMaanden)
                        } else {
                            val maintenanceContainer =
                                requireView().findViewById<View>(R.id.maintenanceContainer)
                            maintenanceContainer.visibility = View.GONE
                        }
                    }

                } else {
                    val numberOfDays = requireView().findViewById<TextView>(R.id.numberOfDays)
                    numberOfDays.text = "Direct onderhoud nodig"

                }

            } else {
                val numberOfDays = requireView().findViewById<TextView>(R.id.numberOfDays)
                numberOfDays.text = "Direct onderhoud nodig"

            }

        } else {
            // Without a maintenance threshold the whole maintenance block is hidden.
            val maintenanceContainer = requireView().findViewById<View>(R.id.maintenanceContainer)
            maintenanceContainer.visibility = View.GONE
        }
    }
}
