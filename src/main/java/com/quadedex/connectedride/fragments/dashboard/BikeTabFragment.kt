/*
 * Builds the bike tab of the dashboard: a header showing the current bike's model name above a
 * menu list whose rows open detail screens. The view is inflated in onCreateView, and
 * onViewCreated then fills the title, attaches BikeDashboardMenuAdapter and installs a click
 * listener. A tapped row's position is matched against the companion constants, and the matching
 * fragment is added through FragmentManagerProvider with true passed as the third argument.
 */
package com.quadedex.connectedride.fragments.dashboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.adapters.BikeDashboardMenuAdapter
import com.quadedex.connectedride.fragments.dashboard.items.bike.BikeInformationFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.ConnectedRideFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.ServiceFragment
import com.quadedex.connectedride.fragments.dashboard.items.bike.UsersFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton

class BikeTabFragment : Fragment() {
    /**
     * List row positions that onItemClick matches, so they must follow the adapter's row order;
     * for example, the third row (position 2) opens UsersFragment.
     */
    companion object {
        const val BIKE_INFORMATION = 0
        const val SERVICE = 1
        const val USERS = 2
        const val CONNECTED_RIDE = 3
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached here because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_tab_bike, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When Singleton.bike or its model is null, the title receives null and shows as empty
        // text.
        requireView().findViewById<TextView>(R.id.tvAppBarTitle).text = Singleton.bike?.model?.name
        requireView().findViewById<ListView>(R.id.lvBikeTabs).adapter = BikeDashboardMenuAdapter(activity as Context)
        requireView().findViewById<ListView>(R.id.lvBikeTabs).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(
                parent: AdapterView<*>?,
                itemView: View?,
                pos: Int,
                id: Long
            ) {
                // There is no else branch, so a row at position 4 or above does nothing.
                when(pos){
                    BIKE_INFORMATION -> FragmentManagerProvider.addFragment(activity as AppCompatActivity, BikeInformationFragment(), true)
                    SERVICE -> FragmentManagerProvider.addFragment(activity as AppCompatActivity, ServiceFragment(), true)
                    USERS -> FragmentManagerProvider.addFragment(activity as AppCompatActivity, UsersFragment(), true)
                    CONNECTED_RIDE -> FragmentManagerProvider.addFragment(activity as AppCompatActivity, ConnectedRideFragment(), true)
                }

            }
        }
    }
}
