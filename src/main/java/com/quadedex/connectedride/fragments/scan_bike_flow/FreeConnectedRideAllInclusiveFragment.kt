/*
 * Presents the free all-inclusive offer for a scanned bike, showing its manufacturer and model,
 * then lets the user continue to the all-inclusive form or leave. The back arrow and the system
 * back action both remove this fragment by the same route.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse

class FreeConnectedRideAllInclusiveFragment(val bike: BikeScanResponse) : Fragment(), ActivityActions {
    
    
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_free_connected_ride_all_inclusive, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Joins the names with one space, so manufacturer "A" and model "B" show as "A B".
        requireView().findViewById<TextView>(R.id.bikeModel).text = String.format("%s %s", bike.manufacturer.name, bike.model.name)
        
        requireView().findViewById<Button>(R.id.continueAction).setOnClickListener {
            // Replaces this fragment and passes only two arguments, unlike the back path, which
            // passes a third.
            FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, ConnectedRideAllInclusiveFormFragment(bike))
        }
        
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            // Delegates to onBackPressed so the arrow and the system back action behave the same.
            onBackPressed()
        }
        
        
    }
    
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
