/*
 * Info overlay that closes when the user taps the close icon or anywhere on clContainer. Both taps
 * go through onBackPressed, so every way out takes the same path.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions

import kotlinx.android.synthetic.main.fragment_popover_info.view.*

class QRScanInfoFragment : Fragment(), ActivityActions {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_popover_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().close.setOnClickListener {
            onBackPressed()
        }
        requireView().clContainer.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // No fragment reference is passed here, unlike the deleteFragment calls elsewhere;
        // deleteCurrentFragment decides which fragment is removed.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity, true)
    }
}
