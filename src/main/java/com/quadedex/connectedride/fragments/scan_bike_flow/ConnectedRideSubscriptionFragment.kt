/*
 * Shows the subscription upgrades a scanned bike can take and sends the user on to the next step.
 * When the view is created, the bike's can_upgrade list decides which option panels become
 * visible, and showing the all-inclusive panel also starts a price request that fills the price
 * label. The select buttons open a confirmation or form fragment for the same bike. Skip either
 * registers the free basic subscription through the API or opens the tab bar straight away after
 * storing the bike in Singleton. Both network calls run on the io scheduler, deliver on the main
 * thread, and share the disposables container and handleError.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.fragments.dashboard.TabBarFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.helpers.SubscriptionType
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.InsurerDataForm
import com.quadedex.connectedride.models.PriceResponse
import com.quadedex.connectedride.models.Subscription
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class ConnectedRideSubscriptionFragment(val bike: BikeScanResponse) : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * clear disposes every pending request but leaves the container usable, so a recreated view
     * can add new calls; handlers that call requireView therefore never run once the view is gone.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
    
   
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
        
    }
    
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_connected_ride_subscription, container, false)
    }
    
    /**
     * Reads the stored access token, prefixes it with "Bearer " and asks for the all-inclusive
     * subscription price. A success goes to handlePriceResponse and a failure to handleError. Only
     * onViewCreated calls it, and only when all-inclusive is upgradable.
     */
    private fun fetchAllInclusivePrice() {
        val token = "Bearer ${
            SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                    activity as AppCompatActivity, getString(R.string.access_token)
            )
        }"
        
        val priceObservable: Observable<PriceResponse> = VyberApiService.create(activity as AppCompatActivity, false)
                .getPrice(SubscriptionType.ALL_INCLUSIVE.subscriptionID, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        
        disposables.add(priceObservable.subscribe({ priceResponse ->
            handlePriceResponse(priceResponse)
        }, { error ->
            handleError(error)
        }))
    }
    
    private fun handlePriceResponse(priceResponse: PriceResponse) {
        // Uses two decimals in the default locale, so a price of 12.5 shows as 12.50 where the
        // locale uses a decimal point.
        requireView().findViewById<TextView>(R.id.tvPrice).text = String.format("%.2f", priceResponse.price)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Basic is offered only when it is upgradable and the model does not already include it by
        // default. For example, if can_upgrade holds the basic ID and the default type is also
        // basic, the panel keeps its layout visibility, and skip registers basic instead.
        if (bike.can_upgrade.contains(SubscriptionType.BASIC.subscriptionID) && !hasFreeBasicSubscriptionIncluded(bike)) {
            requireView().findViewById<RelativeLayout>(R.id.ilBasic).visibility =
                    View.VISIBLE
        }
        if (bike.can_upgrade.contains(SubscriptionType.ALL_INCLUSIVE.subscriptionID)) {
            requireView().findViewById<RelativeLayout>(R.id.ilAllInclusive).visibility =
                    View.VISIBLE
            // The price is only requested when its panel is shown, so no call is made for bikes
            // that cannot take all-inclusive.
            fetchAllInclusivePrice()
        }
        // The listeners are attached whatever the panels' visibility. Basic goes to the
        // confirmation step with an empty InsurerDataForm, the same empty form that
        // addBasicSubscription sends.
        requireView().findViewById<Button>(R.id.btnSelectBasic).setOnClickListener {
            FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    ConnectedRideConfirmationFragment(SubscriptionType.BASIC, InsurerDataForm(listOf()), bike),
                    true
            )
        }
        
        // Both more-information buttons open the same URL string resource in an external viewer
        // through ACTION_VIEW.
        requireView().findViewById<Button>(R.id.btnMoreInformationAllInclusive).setOnClickListener {
            
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(
                    R.string.vyberURL
            )))
            startActivity(browserIntent)
        }
        requireView().findViewById<Button>(R.id.btnMoreInformationBasic).setOnClickListener {
            
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(
                    R.string.vyberURL
            )))
            startActivity(browserIntent)
        }
        
        // All-inclusive goes through a form fragment rather than straight to confirmation.
        requireView().findViewById<Button>(R.id.btnSelectAllIncluive).setOnClickListener {
            
            
            FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    ConnectedRideAllInclusiveFormFragment(bike),
                    true
            )
        }
        
        
        
        requireView().findViewById<Button>(R.id.btnSkip).setOnClickListener {
            // Free basic must be registered before leaving, so the tab bar is reached through
            // handleSubscriptionResponse. Without it, the bike is stored unchanged.
            if (hasFreeBasicSubscriptionIncluded(bike)) {
                addBasicSubscription(bike)
            } else {
                Singleton.bike = bike
                FragmentManagerProvider.replaceFragment(
                        activity as AppCompatActivity,
                        TabBarFragment(),
                        true
                )
            }
        }
        
        
    }
    
    /**
     * The token is read without the prefix, and "Bearer " is added in the request. The call posts
     * the bike ID, the basic subscription ID and an empty insurer form.
     */
    private fun addBasicSubscription(bike: BikeScanResponse) {
        val token = SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                activity as AppCompatActivity, getString(R.string.access_token)
        )
        
        val addBasicSubscriptionObservable: Observable<Subscription> = VyberApiService.create(activity as AppCompatActivity, false)
                .addSubscription(
                        bike.id, SubscriptionType.BASIC.subscriptionID, InsurerDataForm(listOf()),
                        "Bearer $token"
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        
        disposables.add(addBasicSubscriptionObservable.subscribe({ subscription ->
            handleSubscriptionResponse(subscription)
        }, { error ->
            handleError(error)
        }))
    }
    
    /**
     * Returns true only when the model has a default subscription type whose ID equals the basic
     * ID. A null default gives false.
     */
    private fun hasFreeBasicSubscriptionIncluded(bike: BikeScanResponse): Boolean {
        return bike.model.default_subscription_type !== null && bike.model.default_subscription_type!!.id == SubscriptionType.BASIC.subscriptionID
    }
    
    private fun handleSubscriptionResponse(subscription: Subscription) {
        // The returned subscription is stored on the bike before the bike is published to
        // Singleton, so the tab bar receives the updated bike.
        bike.currentSubscription = subscription
        Singleton.bike = bike
        ToastMessageHelpers.showSuccessToast(
                activity as AppCompatActivity,
                getString(R.string.connectedRideAdded)
        )
        FragmentManagerProvider.replaceFragment(
                activity as AppCompatActivity,
                TabBarFragment(),
                true
        )
    }
    
    private fun handleError(error: Throwable) {
        // An HttpException's body is parsed as Laravel errors and only the first error is shown;
        // a failure without an HTTP response shows a general message.
        ToastMessageHelpers.showErrorToast(
                activity as AppCompatActivity, if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden"
        )
    }
    
}
