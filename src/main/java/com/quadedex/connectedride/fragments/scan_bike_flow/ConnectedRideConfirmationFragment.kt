/*
 * Shows the confirmation step for putting a subscription on a scanned bike. On view creation it
 * starts a profile request and a price request at the same time and fills the subscription name
 * and duration straight away. The profile reply goes into Singleton.user and fills the name,
 * address, city and IBAN fields, and the price reply fills the price. Submit posts the
 * subscription, stores it on the bike and in Singleton.bike, then moves to TabBarFragment. Every
 * request goes into one CompositeDisposable that is cleared in onDestroyView, and all failures go
 * to handleError.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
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
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

/**
 * Arguments arrive through the constructor rather than a Bundle; the activities restore no
 * fragments, so the system never recreates this one without them.
 */
class ConnectedRideConfirmationFragment(private val subscriptionType: SubscriptionType,
                                        private val insurerDataForm: InsurerDataForm,
                                        private val bike: BikeScanResponse) : Fragment(),
    ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear() rather than dispose() leaves the container able to accept new requests if this
        // same instance creates its view again, for example when it comes back from the back
        // stack.
        disposables.clear()
        super.onDestroyView()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_connected_ride_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One header is built here and shared by the profile and price requests.
        val authenticationHeader = "Bearer ${
            SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                this.activity as AppCompatActivity,
                getString(R.string.access_token)
            )
        }"
        // load the current user profile
        disposables.add(VyberApiService.create(this.activity as AppCompatActivity).editProfile(authenticationHeader)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handleEditProfileResponse, ::handleError))
        // Both replies arrive later on the main thread, after onViewCreated has returned, so the
        // subscription fields below are always set before either handler runs.
        fetchPrice(authenticationHeader)
        setSubscriptionConfirmationField()
        requireView().findViewById<Button>(R.id.btnSubmit)
            .setOnClickListener {
                // The token is read again at click time, so the submit uses whatever value is
                // stored when the button is tapped.
                val accessToken = SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                    this.activity as AppCompatActivity,
                    getString(R.string.access_token)
                )

                // Each tap starts its own request, tracked in the same container, so leaving the
                // view also drops a pending submit.
                disposables.add(VyberApiService.create(this.activity as AppCompatActivity, false).addSubscription(
                    bike.id,
                    subscriptionType.subscriptionID,
                    insurerDataForm,
                    "Bearer $accessToken"
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::handleSubscriptionResponse, ::handleError))
            }
        // cancel click handler
        requireView().findViewById<Button>(R.id.btnCancel)
            .setOnClickListener { onBackPressed() }
    }

    /**
     * The bike is the instance passed to the constructor, so anyone holding that reference also
     * sees the new subscription.
     */
    fun handleSubscriptionResponse(response: Subscription) {
        // refresh the bike object
        bike.currentSubscription = response
        Singleton.bike = bike
        // second question of the form answered with "Ja"
        if (insurerDataForm.array.getOrNull(1)?.input == "Ja") {
            ToastMessageHelpers.showSuccessToast(
                this.activity as AppCompatActivity,
                getString(R.string.waitingForVerification)
            )
        } else {
            ToastMessageHelpers.showSuccessToast(
                this.activity as AppCompatActivity,
                getString(R.string.connectedRideAdded)
            )
        }
        FragmentManagerProvider.replaceFragment(
            this.activity as AppCompatActivity,
            TabBarFragment(), true
        )
    }

    /**
     * Shared error handler for all three requests. A network or parsing failure is not an
     * HttpException and has no errors to parse, so it shows a general message.
     */
    fun handleError(error: Throwable) {
        // An HttpException is parsed and its first error is shown. Any other Throwable, such as a
        // timeout, shows the fixed general message.
        val firstError = if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden"
        ToastMessageHelpers.showErrorToast(this.activity as AppCompatActivity, firstError)
    }

    private fun handleEditProfileResponse(response: UserExtendedResponse) {
        // This runs before Singleton.user is replaced and before the fields are filled from it.
        FragmentManagerProvider.deleteCurrentFragment(
            this.activity as AppCompatActivity
        )
        // update user in singleton
        Singleton.user = response
        // repopulate fields
        setFields()
    }

    private fun fetchPrice(authenticationHeader: String) {
        // The request uses the subscription ID of the type chosen in the constructor, so the price
        // always matches the plan shown on screen.
        disposables.add(VyberApiService.create(this.activity as AppCompatActivity, false)
            .getPrice(subscriptionType.subscriptionID, authenticationHeader)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handlePriceResponse, ::handleError))
    }

    private fun handlePriceResponse(response: PriceResponse) {
        // A price of 12.5 is shown as "12.50", with the decimal separator taken from the device's
        // default locale.
        requireView().findViewById<TextView>(R.id.tvPrice).text =
            String.format("%.2f", response.price)
    }

    private fun setFields() {
        // listOfNotNull drops a missing middle name, so first "A", middle null, last "B" becomes
        // "A B" with no double space.
        val fullName = listOfNotNull(
            Singleton.user?.first_name,
            Singleton.user?.middle_name,
            Singleton.user?.last_name
        )
            .joinToString(" ")
        requireView().findViewById<TextView>(R.id.tvName).text = fullName
        // A null address sets the TextView to empty text.
        requireView().findViewById<TextView>(R.id.tvAddress).text = Singleton.user?.address
        // Absent values are left out as well, e.g. "Utrecht" without a zipcode.
        requireView().findViewById<TextView>(R.id.tvCity).text =
            listOfNotNull(Singleton.user?.zipcode, Singleton.user?.city).joinToString(" ")
        // A missing IBAN still shows the label, as "IBAN: ".
        requireView().findViewById<TextView>(R.id.tvIban).text =
            "IBAN: ${Singleton.user?.iban ?: ""}"

    }

    private fun setSubscriptionConfirmationField() {
        // The two types differ in their name string and in the number passed as the format
        // argument of R.string.duration: 1 for BASIC, 3 for ALL_INCLUSIVE.
        when (subscriptionType) {
            SubscriptionType.BASIC -> {
                requireView().findViewById<TextView>(R.id.tvSubscriptionName).text =
                    getString(R.string.subscriptionBasic)
                requireView().findViewById<TextView>(R.id.tvDuration).text =
                    getString(R.string.duration, 1)

            }
            SubscriptionType.ALL_INCLUSIVE -> {
                requireView().findViewById<TextView>(R.id.tvSubscriptionName).text =
                    getString(R.string.subscriptionAllInclusive)
                requireView().findViewById<TextView>(R.id.tvDuration).text =
                    getString(R.string.duration, 3)

            }
        }
    }

    /**
     * The cancel button also calls this, so cancel and back remove the fragment in the same way.
     */
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(
            this.activity as AppCompatActivity,
            this,
            true
        )
    }

}
