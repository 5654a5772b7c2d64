/*
 * Shows the current bike's model name for a bike without a subscription. The bike is read from the
 * shared Singleton, not passed in. Continue adds ConnectedRideFragment, the options button adds
 * NoSubscriptionMenuPopOverFragment, and close or back removes this fragment. The screen therefore
 * depends on Singleton.bike being set before it is shown.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.dashboard.items.bike.ConnectedRideFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.NoSubscriptionMenuPopOverFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions

import kotlinx.android.synthetic.main.fragment_no_subscription.view.*

class NoSubscriptionFragment : Fragment(), ActivityActions {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_no_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().close.setOnClickListener {
            onBackPressed()
        }

        // The ?. chain yields null when Singleton.bike or its model is unset, and a TextView given
        // null text shows it as empty, so the screen still opens.
        requireView().bikeModel.text = Singleton.bike?.model?.name

        requireView().continueAction.setOnClickListener {
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, ConnectedRideFragment(), true)
        }

        requireView().btnOptions.setOnClickListener {
            // This is added on top rather than replacing this fragment, and the same call form is
            // used for the Continue target.
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, NoSubscriptionMenuPopOverFragment(), true)
        }
    }

    override fun onBackPressed() {
        // The close icon calls this method too, so both ways out remove the same instance.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
