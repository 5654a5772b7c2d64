/*
 * Shows a scanned bike's model name and image, and lets the user go on to
 * SubscriptionPersonalInformationFragment for the same bike or go back. All shown data comes from
 * the BikeScanResponse given at construction. onViewCreated binds the text and click handlers, and
 * setBikeImage hands image loading to Picasso. The fragment must be attached to an
 * AppCompatActivity whenever a handler runs, because every navigation call casts activity to that
 * type.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse

import kotlinx.android.synthetic.main.fragment_free_connected_ride_basic.view.*

class FreeConnectedRideBasicFragment(val bike: BikeScanResponse) : Fragment(), ActivityActions {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_free_connected_ride_basic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().bikeModel.text = bike.model.name
        setBikeImage()
        requireView().continueAction.setOnClickListener {
            // The same bike object is passed on, so the next screen works from the scan result
            // this screen already has.
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, SubscriptionPersonalInformationFragment(bike), true)
        }
        requireView().ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setBikeImage() {
        // The host prefix and image_url are joined with no separator, so image_url must supply its
        // own leading slash.
        Picasso.get().load("https://api.ride-service.example${bike.model.image_url}").into(requireView().ivBike)
    }

    override fun onBackPressed() {
        // Removes this instance itself, and the back icon calls this same method, so both exits
        // behave the same way.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
