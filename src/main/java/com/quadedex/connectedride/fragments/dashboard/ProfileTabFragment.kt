/*
 * Shows the profile tab: a header with the user's name and avatar taken from Singleton.user, and a
 * menu list whose row positions map to the companion constants. The edit-profile and payment rows
 * both fetch the extended user record from VyberApiService, sending the stored access token as a
 * bearer header, and then open the matching screen with that record. The other rows open fixed
 * screens, or clear the token and return to StartFragment. Requests run on the io scheduler,
 * replies are handled on the main thread, and each subscription is kept in disposables so
 * onDestroyView can clear it.
 */
package com.quadedex.connectedride.fragments.dashboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.adapters.MenuAdapter
import com.quadedex.connectedride.fragments.components.PrivacyPolicyFragment
import com.quadedex.connectedride.fragments.components.TermsAndConditionsFragment
import com.quadedex.connectedride.fragments.components.WebViewFragment
import com.quadedex.connectedride.fragments.dashboard.items.profile.EditProfileFragment
import com.quadedex.connectedride.fragments.dashboard.items.profile.PaymentDetailsFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * backButton is read only in setTopBarUI, where it decides whether the back arrow is shown and
 * wired to onBackPressed.
 */
class ProfileTabFragment(var backButton: Boolean) : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
    /**
     * These values are list positions, so they must match the order of the entries in
     * R.array.profile_menu_list. If that array is reordered without changing these constants, taps
     * run the wrong action.
     */
    companion object {
        const val EDIT_PROFILE = 0
        const val PAYMENT_DETAILS = 1
        const val MY_BIKES = 2
        const val PRIVACY_POLICY = 3
        const val TERMS_AND_CONDITIONS = 4
        const val MANUAL = 5
        const val LOGOUT = 6
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTopBarUI()
        val mainMenuList = resources.getStringArray(R.array.profile_menu_list)
        // The adapter gets the string array as is, so each string's index is the position the
        // click handler compares against the constants above.
        val adapter = MenuAdapter(this.activity as Context, mainMenuList)
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter

        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, clickedView, position, id ->
            when (position) {
                // Both rows share one request. The position captured by the listener chooses the
                // success handler, and any failure goes to handleError. The token is read under
                // the key named by R.string.access_token and prefixed with "Bearer ".
                EDIT_PROFILE, PAYMENT_DETAILS -> disposables.add(VyberApiService.create(this.activity as AppCompatActivity).editProfile(
                    "Bearer " + SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                        this.activity as AppCompatActivity,
                        getString(R.string.access_token)
                    )
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response -> if (position == EDIT_PROFILE) handleEditProfileResponse(response) else handlePaymentDetailsResponse(response) },
                        { error -> handleError(error) }))
                MY_BIKES -> FragmentManagerProvider.addFragment(this.activity as AppCompatActivity, BikesFragment())
                PRIVACY_POLICY -> FragmentManagerProvider.addFragment(this.activity as AppCompatActivity, PrivacyPolicyFragment(), true)
                TERMS_AND_CONDITIONS -> FragmentManagerProvider.addFragment(this.activity as AppCompatActivity, TermsAndConditionsFragment(), true)
                MANUAL -> FragmentManagerProvider.addFragment(this.activity as AppCompatActivity, WebViewFragment("Handleiding", "https://test-api.sample.example/documents/handleiding.pdf"), true)
                // Logout only removes the stored token locally. No request is sent before
                // StartFragment replaces the current screen.
                LOGOUT -> {
                    SharedPreferencesManagerProvider.removeStringFromSharedPreferences(this.activity as AppCompatActivity, getString(R.string.access_token))
                    FragmentManagerProvider.replaceFragment(this.activity as AppCompatActivity, StartFragment())
                }
            }
        }
    }


    private fun setTopBarUI() {
        // If Singleton.user is null, Kotlin's nullable string concatenation writes the text "null
        // null".
        requireView().findViewById<TextView>(R.id.tvTopBar).text = Singleton.user?.first_name + " " + Singleton.user?.last_name
        //hacemos la llamada al backend para que nos devuelva la imagen de usuario
        Singleton.user?.profile_image_path?.let {
            // Runs only when an image path exists. The path is appended to the host, and Picasso
            // loads the image asynchronously, scaling it to 50 by 50 with a center crop.
            Picasso.get()
                .load("https://api.sample.example" + it)
                .resize(50, 50)
                .centerCrop()
                .into(requireView().findViewById<ImageView>(R.id.ivUserIcon))
        }

        // When backButton is false, the arrow keeps whatever visibility the layout gives it and
        // has no click listener.
        if (backButton) {
            requireView().findViewById<ImageButton>(R.id.ivBack).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
                onBackPressed()
            }
        }
    }


    /**
     * Every reply handler, including handleError, first calls deleteCurrentFragment. The same
     * removal therefore happens whether the request succeeds or fails.
     */
    private fun handleEditProfileResponse(response: UserExtendedResponse) {
        FragmentManagerProvider.deleteCurrentFragment(this.activity as AppCompatActivity)
        FragmentManagerProvider.addFragment(this.activity as AppCompatActivity, EditProfileFragment(response), true)
    }

    private fun handlePaymentDetailsResponse(response: UserExtendedResponse) {
        FragmentManagerProvider.deleteCurrentFragment(this.activity as AppCompatActivity)
        // Unlike EditProfileFragment, which takes the record in its constructor, this screen
        // receives it through the userData property after construction.
        val paymentDetailsFragment = PaymentDetailsFragment()
        paymentDetailsFragment.userData = response
        FragmentManagerProvider.addFragment(this.activity as AppCompatActivity, paymentDetailsFragment, true)
    }

    private fun handleError(error: Throwable) {
        FragmentManagerProvider.deleteCurrentFragment(this.activity as AppCompatActivity)
        Toast.makeText(context, "Error ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        // Implements ActivityActions. It is also called by the top-bar back arrow, and it removes
        // this fragment through FragmentManagerProvider.
        FragmentManagerProvider.deleteFragment(this.activity as AppCompatActivity, this, true)
    }
}
