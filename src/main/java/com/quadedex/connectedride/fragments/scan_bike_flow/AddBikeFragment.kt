/*
 * Shows a scanned bike's image, number and model, and on the add button routes the user to the
 * subscription screen that fits the bike. The bike is first looked up by id in the shared
 * Singleton.bikes cache. If it is absent, it is attached through the API, cached and then routed;
 * otherwise it is routed at once. Routing picks one of three screens from the bike's current and
 * default subscription, and the pending API call is dropped when the view is destroyed.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AddBikeFragment(private val bike: BikeScanResponse) : androidx.fragment.app.Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear disposes pending calls but keeps the container usable, so a recreated view can add
        // new subscriptions to it.
        disposables.clear()
        super.onDestroyView()
    }


    //region Override Functions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_bike, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All view setup uses requireView, which is valid here because onViewCreated runs after
        // the layout has been inflated.
        setBikeImage(bike)
        requireView().findViewById<TextView>(R.id.bikeNumber).text = bike.bin
        requireView().findViewById<TextView>(R.id.bikeModel).text = bike.model.name
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        requireView().findViewById<Button>(R.id.addBike).setOnClickListener {

            // A cached bike skips the attach call, and the cached object is routed instead of the
            // constructor argument.
            val scannedBike = Singleton.bikes.find { it.id == bike.id }

            if (scannedBike == null) {
                val token = "Bearer " +
                        SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                            activity as AppCompatActivity,
                            getString(R.string.access_token)
                        )

                // The attach call identifies the bike by its bin, not its id, and the subscription
                // is kept in disposables so a reply arriving after onDestroyView is dropped.
                disposables.add(VyberApiService.create(activity as AppCompatActivity, false)
                    .attachBike(bike.bin, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { response ->
                            handleAttachResponse(response)
                        },
                        { error ->
                            handleError(error)
                        }
                    ))
            } else {
                // No network call here; routing uses the subscription data already held in the
                // cache.
                navigateToNextFragment(scannedBike)
            }

        }
    }

    override fun onBackPressed() {
        // Back replaces the current screen with a fresh BikesFragment rather than returning to a
        // stored previous screen.
        FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, BikesFragment(), true)
    }

    //endregion

    //region Private Functions

    /**
     * Sets the bike image using the bike's model image URL.
     *
     * @param bike The BikeScanResponse object containing the bike information.
     */
    private fun setBikeImage(bike: BikeScanResponse) {
        val bikeImage = requireView().findViewById<ImageView>(R.id.ivBike)
        // The model's image path is appended to a fixed host prefix, and Picasso loads it
        // asynchronously into the view.
        Picasso.get().load("https://api.bikeapp.example" + bike.model.image_url).into(bikeImage)
    }

    /**
     * Checks if the scanned bike has neither a current nor a default subscription.
     *
     * @param scannedBike The BikeScanResponse object for the scanned bike.
     * @return true if there is no current and no default subscription, false otherwise.
     */
    private fun hasNoSubscription(scannedBike: BikeScanResponse) =
        scannedBike.currentSubscription == null && scannedBike.model.default_subscription_type == null

    /**
     * Only the model's default type is compared with the BASIC id; the bike's current subscription
     * is not looked at.
     */
    private fun hasFreeBasicSubscription(scannedBike: BikeScanResponse): Boolean {
        val defaultSubscription = scannedBike.model.default_subscription_type
        return defaultSubscription != null && defaultSubscription.id == com.quadedex.connectedride.helpers.SubscriptionType.BASIC.subscriptionID
    }

    /**
     * Same check as above, but against the ALL_INCLUSIVE id.
     */
    private fun hasAllInclusiveSubscription(scannedBike: BikeScanResponse): Boolean {
        val defaultSubscription = scannedBike.model.default_subscription_type
        return defaultSubscription != null && defaultSubscription.id == com.quadedex.connectedride.helpers.SubscriptionType.ALL_INCLUSIVE.subscriptionID
    }

    private fun navigateToNextFragment(scannedBike: BikeScanResponse) {
        // The first matching check wins. A bike with no current subscription and a BASIC default
        // goes to the basic screen. A bike with a current subscription but no default, or with a
        // default of any other id, matches no branch and stays on this screen.
        when {
            hasNoSubscription(scannedBike) -> {
                FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    SubscriptionPersonalInformationFragment(scannedBike)
                )
            }
            hasFreeBasicSubscription(scannedBike) -> {
                FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    FreeConnectedRideBasicFragment(scannedBike)
                )
            }
            hasAllInclusiveSubscription(scannedBike) -> {
                FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    FreeConnectedRideAllInclusiveFragment(scannedBike)
                )
            }
        }
    }

    //endregion

    //region Response Handlers

    private fun handleAttachResponse(bike: BikeScanResponse) {
        // The attached bike is cached before routing, so a later press for the same id finds it
        // and makes no API call.
        Singleton.bikes.add(bike)
        navigateToNextFragment(bike)
    }

    /**
     * When the attach call fails, nothing is cached and no navigation happens, so the user stays
     * on this screen and is told so.
     */
    private fun handleError(error: Throwable) {
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, "Er is een fout opgetreden")
    }

    //endregion
}
