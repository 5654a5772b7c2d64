/*
 * Shows the subscription state of the bike held in Singleton and lets the user pick or change a
 * plan. onViewCreated fetches the bike by the id already stored in Singleton.bike. The reply
 * replaces that shared bike and drives setUI, which reveals cards for the current subscription and
 * the upgrade options and wires the buttons that open follow-on fragments. When the all-inclusive
 * option is offered, setUI starts a second request for its price, and that reply fills the price
 * label. Both requests are held in disposables, cleared in onDestroyView, and send failures to
 * handleError.
 */
package com.quadedex.connectedride.fragments.dashboard.items.bike

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.getHumanReadableDateFormat
import com.quadedex.connectedride.extensions.parseAPIDate
import com.quadedex.connectedride.fragments.components.WebViewFragment
import com.quadedex.connectedride.fragments.popovers.PopoverChangeCRFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideAllInclusiveFormFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ConnectedRideConfirmationFragment
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.helpers.SubscriptionType
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.InsurerDataForm
import com.quadedex.connectedride.models.PriceResponse
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ConnectedRideFragment: Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // Clearing before super drops pending replies, so their handlers never call requireView on
        // a destroyed view; clear, unlike dispose, leaves the container usable if the view is
        // created again.
        disposables.clear()
        super.onDestroyView()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_connected_ride, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTopBar).text = "Connected Ride®"
        // This throws if no bike was stored in Singleton before this fragment opened. The stored
        // bike only supplies the id; the screen is built from the fresh response.
        val bike = Singleton.bike!!
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        fetchBike(bike.id)
    }

    private fun fetchBike(bikeID: Int) {
        val accessToken = SharedPreferencesManagerProvider.readStringFromSharedPreferences(
            activity as AppCompatActivity,
            getString(R.string.access_token)
        )

        // The stored token goes out as a Bearer header. The call runs on an io thread and its
        // result is delivered on the main thread, so setUI may touch views.
        disposables.add(VyberApiService.create(activity as AppCompatActivity, false).bike(bikeID, "Bearer $accessToken")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleBikeResponse(it) },
                { handleError(it) }
            ))
    }

    private fun handleBikeResponse(bikeScanResponse: BikeScanResponse) {
        // Overwrites the shared bike so later readers of Singleton.bike see the refreshed data.
        Singleton.bike = bikeScanResponse
        setUI(bikeScanResponse)
    }

    private fun setUI(bike: BikeScanResponse) {
        // Without a current subscription, the subscription and roadside cards keep their layout
        // visibility, and only the upgrade options below are considered.
        if (bike.currentSubscription != null) {
            requireView().findViewById<MaterialCardView>(R.id.cvCurrentSubscription).visibility =
                VISIBLE
            requireView().findViewById<TextView>(R.id.tvSubscription).text =
                bike.currentSubscription?.subscription_type?.name
            // validUntil is null when end_at is null, which leaves the label empty.
            val validUntil = bike.currentSubscription?.end_at?.let {
                getString(
                    R.string.validUntil,
                    getHumanReadableDateFormat(parseAPIDate(it))
                )
            }
            requireView().findViewById<TextView>(R.id.tvValidUntil).text = validUntil
            // isOwner has three states. It is null when the bike has no user list, and then the
            // change button is neither wired nor hidden.
            val isOwner = bike.users?.let { isCurrentUserBikeOwner(it) }
            if (isOwner == true) {
                requireView().findViewById<Button>(R.id.btnChangeSubscription).setOnClickListener {
                    FragmentManagerProvider.addFragment(
                        activity as AppCompatActivity,
                        PopoverChangeCRFragment(
                            bike
                        ),
                        true
                    )
                }
            } else if (isOwner == false) {
                requireView().findViewById<Button>(R.id.btnChangeSubscription).visibility = GONE
            }

            if (bike.currentSubscription?.subscription_type?.id == SubscriptionType.ALL_INCLUSIVE.subscriptionID) {
                requireView().findViewById<MaterialCardView>(R.id.cvRoadsideAssistance).visibility = VISIBLE
                // When the subscription has no insurance number, the unknown string is put into
                // the formatted text instead.
                requireView().findViewById<TextView>(R.id.tvInsuranceNumber).text = getString(R.string.insuranceNumber,bike.currentSubscription?.insurance_number ?: getString(R.string.unknown))
            }
        }
        // can_upgrade holds subscription ids, and each id in it reveals its own option. For
        // example, a list holding both ids shows both cards and also starts the price request.
        if (bike.can_upgrade.contains(SubscriptionType.BASIC.subscriptionID)) {
            requireView().findViewById<MaterialCardView>(R.id.cvBasic)
                .visibility = VISIBLE
        }
        if (bike.can_upgrade.contains(SubscriptionType.ALL_INCLUSIVE.subscriptionID)) {
            requireView().findViewById<RelativeLayout>(R.id.rlAllInclusive).visibility = VISIBLE
            fetchAllInclusivePrice()
        }

        // These listeners are set whatever the card visibility. Basic goes straight to
        // confirmation with an insurer form built from an empty list, while all-inclusive first
        // opens a form fragment.
        requireView().findViewById<Button>(R.id.btnSelectBasic).setOnClickListener {
            val confirmationFragment = ConnectedRideConfirmationFragment(
                SubscriptionType.BASIC,
                InsurerDataForm(
                    emptyList()
                ),
                bike
            )
            // Unlike the other two buttons, this call passes false as the last argument to
            // addFragment.
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, confirmationFragment, false)

        }

        requireView().findViewById<Button>(R.id.btnSelectAllIncluive).setOnClickListener {
            FragmentManagerProvider.addFragment(
                activity as AppCompatActivity,
                ConnectedRideAllInclusiveFormFragment(
                    bike
                ),
                true
            )
        }

        requireView().findViewById<Button>(R.id.btnMoreInfo).setOnClickListener {
            FragmentManagerProvider.addFragment(
                activity as AppCompatActivity,
                WebViewFragment(
                    "Allianz",
                    "https://api.example/documents/allianz.pdf"
                ),
                true
            )
        }

    }

    private fun fetchAllInclusivePrice() {
        val accessToken = SharedPreferencesManagerProvider.readStringFromSharedPreferences(
            activity as AppCompatActivity,
            getString(R.string.access_token)
        )

        disposables.add(VyberApiService.create(activity as AppCompatActivity, false)
            .getPrice(SubscriptionType.ALL_INCLUSIVE.subscriptionID, "Bearer $accessToken")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handlePriceResponse(it) },
                { handleError(it) }
            ))
    }

    private fun handlePriceResponse(response: PriceResponse) {
        // Formats with two decimals in the default locale, so 12.5 becomes 12.50 or 12,50
        // depending on that locale.
        requireView().findViewById<TextView>(R.id.tvPrice).text =
            String.format("%.2f", response.price)
    }

    /**
     * Failures from both requests end here; the screen keeps whatever the layout and earlier
     * responses already set, and a message says that something failed.
     */
    private fun handleError(error: Throwable) {
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, "Er is een fout opgetreden")
    }

    private fun isCurrentUserBikeOwner(
        userList: List<UserExtendedResponse>
    ): Boolean {
        // Matches the logged-in user by id. If Singleton.user is null, no entry matches.
        val currentUser = userList.firstOrNull {
            Singleton.user?.let { user ->
                it.id == user.id
            } ?: false
        }
        // A missing user or a missing pivot counts as not the owner, so a non-null list always
        // gives true or false.
        return currentUser?.pivot?.is_owner ?: false
    }

    override fun onBackPressed() {
        // Removes this fragment through FragmentManagerProvider; the back button in the top bar
        // ends here too.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
