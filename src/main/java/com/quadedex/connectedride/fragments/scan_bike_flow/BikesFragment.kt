/*
 * Shows the user's saved bikes in a list, or swaps to the first-bike scan screen when there are
 * none. Tapping a row fetches that bike from the API with the stored access token, then stores the
 * reply in Singleton.bike and opens a screen that matches its subscription state. That screen is
 * the dashboard, the no-subscription screen or one of two free-subscription screens. Pending
 * requests sit in a CompositeDisposable that is cleared when the view is destroyed. A failed
 * request removes the current fragment and shows an error toast.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quadedex.connectedride.R
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.adapters.BikeRecycleAdapter
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.helpers.SubscriptionType
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class BikesFragment : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear() disposes of the pending requests but leaves the container usable, so a recreated
        // view can add new requests to it.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bikes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (Singleton.bikes.isEmpty()) {
            // With no bikes stored, the list is never built and this fragment is replaced.
            FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, ScanFirstBikeFragment(), false)
        } else {
            val adapter = BikeRecycleAdapter(Singleton.bikes, requireContext())
            adapter.setItemClickListener(View.OnClickListener { v ->
                val position = (v?.tag as RecyclerView.ViewHolder).adapterPosition
                val bikeID = Singleton.bikes[position].id
                selectBike(bikeID)
            })

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvBikes)
            recyclerView.adapter = adapter
        }
    }

    override fun onBackPressed() {
        // Only a DashboardActivity host removes this fragment; in any other host a back press does
        // nothing here.
        if (activity is DashboardActivity) {
            FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
        }
    }

    private fun selectBike(bikeID: Int) {
        val sharedPrefKey = getString(R.string.access_token);
        // The token is read under the key named by a string resource and prefixed with "Bearer "
        // for the API call.
        val jwtToken = "Bearer " + SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, sharedPrefKey)

        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // the handlers can safely change fragments.
        disposables.add(VyberApiService.create(activity as AppCompatActivity)
                .bike(bikeID, jwtToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleBikeResponse(it)
                }, { error ->
                    handleError(error)
                }))
    }

    private fun handleBikeResponse(bikeScanResponse: BikeScanResponse) {
        // The list screen is removed before any next screen is added, and the reply is kept in
        // Singleton.bike.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        Singleton.bike = bikeScanResponse

        // Route to the screen matching the bike's subscription state
        when {
            // when takes the first match, so an active currentSubscription wins even if the model
            // also has a default type. For example, with no current subscription and a default
            // type whose id equals BASIC's, the basic fragment opens. With any other default id,
            // no branch matches and no screen is added.
            hasSubscription(bikeScanResponse) -> {
                openBikeDashboard()
            }
            hasNoSubscription(bikeScanResponse) -> {
                FragmentManagerProvider.addFragment(activity as AppCompatActivity, NoSubscriptionFragment())
            }
            hasFreeBasicSubscription(bikeScanResponse) -> {
                FragmentManagerProvider.addFragment(activity as AppCompatActivity, FreeConnectedRideBasicFragment(bikeScanResponse))
            }
            hasAllInclusiveSubscription(bikeScanResponse) -> {
                FragmentManagerProvider.addFragment(activity as AppCompatActivity, FreeConnectedRideAllInclusiveFragment(bikeScanResponse))
            }
        }
    }

    private fun hasSubscription(scannedBike: BikeScanResponse): Boolean {
        return scannedBike.currentSubscription != null
    }

    private fun hasNoSubscription(scannedBike: BikeScanResponse): Boolean {
        return scannedBike.currentSubscription == null && scannedBike.model.default_subscription_type == null
    }

    private fun hasFreeBasicSubscription(scannedBike: BikeScanResponse): Boolean {
        val defaultSubscriptionType = scannedBike.model.default_subscription_type
        // There is no need to check currentSubscription here, because the first branch already
        // handled the case where it is set.
        return defaultSubscriptionType != null && defaultSubscriptionType.id == SubscriptionType.BASIC.subscriptionID
    }

    private fun hasAllInclusiveSubscription(scannedBike: BikeScanResponse): Boolean {
        val defaultSubscriptionType = scannedBike.model.default_subscription_type
        return defaultSubscriptionType != null && defaultSubscriptionType.id == SubscriptionType.ALL_INCLUSIVE.subscriptionID
    }

    private fun openBikeDashboard() {
        // An existing dashboard is finished so that the new one replaces it rather than stacking
        // on top of it.
        if (activity is DashboardActivity) {
            activity?.finish()
        }

        val intent = Intent(context, DashboardActivity::class.java)
        startActivity(intent)
    }

    private fun handleError(error: Throwable) {
        // On any failure the current fragment is removed and a message shown.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        // The user sees a fixed message, and the error itself is not shown.
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, "Er is een fout opgetreden")
    }
}
