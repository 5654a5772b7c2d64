/*
 * Shows the details of a scanned bike (its bin, model name and image), all read from the
 * BikeScanResponse given at construction. The Continue button adds
 * ConnectedRideSubscriptionFragment for the same bike. The back icon and onBackPressed both remove
 * this fragment through FragmentManagerProvider.deleteFragment. Every handler casts activity to
 * AppCompatActivity, so it must run while the fragment is attached.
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

import kotlinx.android.synthetic.main.fragment_free_connected_ride_details.view.*

class FreeConnectedRideFragment(val bike: BikeScanResponse) : Fragment(), ActivityActions {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_free_connected_ride_details, container, false)
    }

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The bin is shown exactly as the server returned it, with no formatting.
        requireView().bikeNumber.text = bike.bin
        setBikeImage(bike)

        requireView().continueAction.setOnClickListener {
            // The whole BikeScanResponse is handed on, so the subscription screen needs no second
            // lookup.
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, ConnectedRideSubscriptionFragment(bike), true)
        }

        requireView().bikeModel.text = bike.model.name

        requireView().ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setBikeImage(bike: BikeScanResponse) {
        // The prefix and image_url are joined directly, so image_url must start with its own
        // slash; Picasso then loads the image into ivBike asynchronously.
        val url = "https://api.ride-service.example" + bike.model.image_url
        Picasso.get().load(url).into(requireView().ivBike)
    }
}
