/*
 * Shows the screen inflated from fragment_scan_first_bike and, once the view exists, wires the
 * scanBike button so a tap replaces this screen with ManualBikeIdInputFragment through
 * FragmentManagerProvider.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider

class ScanFirstBikeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_first_bike, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val scanButton = requireView().findViewById<Button>(R.id.scanBike)
        scanButton.setOnClickListener {
            // The tap leads to manual bike ID entry, not to ScanQRCodeFragment; the cast requires
            // the host activity to be an AppCompatActivity.
            FragmentManagerProvider.replaceFragment(requireActivity() as AppCompatActivity, ManualBikeIdInputFragment())

        }
    }

}
