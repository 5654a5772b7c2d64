/*
 * A popover menu whose rows come from the menu_list string array, shown through MenuAdapter. A
 * tapped row is dispatched by its list position against the companion constants. Position 0 opens
 * ManualBikeIdInputFragment, 1 removes the popover and adds ProfileTabFragment(true), and 2
 * removes the stored access token and shows StartFragment. The background container, the close
 * button and back all remove the popover.
 */
package com.quadedex.connectedride.fragments.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.adapters.MenuAdapter
import com.quadedex.connectedride.fragments.dashboard.ProfileTabFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.fragments.scan_bike_flow.ManualBikeIdInputFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions

import kotlin.collections.listOf

class PopoverMenuFragment : Fragment(), ActivityActions {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_popover_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A tap on the background container outside the list closes the menu.
        requireView().findViewById<ConstraintLayout>(R.id.frContainer).setOnClickListener {
            FragmentManagerProvider.deleteFragment(
                requireActivity() as AppCompatActivity,
                this,
                true
            )
        }

        // The rows appear in the order of the string array, and that order decides which action
        // each position triggers.
        val adapter = MenuAdapter(
            requireActivity(),
            resources.getStringArray(R.array.menu_list)
        )
        val listView =
            requireView().findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        // Positions other than 0, 1 and 2 match no branch, so tapping them does nothing.
        listView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                // The popover is not removed here before the screen is replaced, unlike the
                // PROFILE branch.
                NEW_BIKE -> {
                    FragmentManagerProvider.replaceFragment(
                        requireActivity() as AppCompatActivity,
                        ManualBikeIdInputFragment()
                    )
                }

                PROFILE -> {
                    // Here deleteFragment is called without the third argument that the close
                    // paths pass as true.
                    FragmentManagerProvider.deleteFragment(
                        requireActivity() as AppCompatActivity,
                        this
                    )
                    FragmentManagerProvider.addFragment(
                        requireActivity() as AppCompatActivity,
                        ProfileTabFragment(true),
                        false
                    )
                }

                LOGOUT -> {
                    // The access token is removed from shared preferences before the start screen
                    // is shown.
                    SharedPreferencesManagerProvider.removeStringFromSharedPreferences(
                        requireActivity() as AppCompatActivity,
                        getString(R.string.access_token)
                    )
                    FragmentManagerProvider.replaceFragment(
                        requireActivity() as AppCompatActivity,
                        StartFragment()
                    )
                }
            }
        }

        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            FragmentManagerProvider.deleteFragment(
                requireActivity() as AppCompatActivity,
                this,
                true
            )
        }
    }

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(requireActivity() as AppCompatActivity, this, true)
    }

    /**
     * These are list positions, not identifiers; reordering R.array.menu_list without changing
     * them would make rows trigger the wrong actions.
     */
    companion object {
        const val NEW_BIKE = 0
        const val PROFILE = 1
        const val LOGOUT = 2
    }
}
