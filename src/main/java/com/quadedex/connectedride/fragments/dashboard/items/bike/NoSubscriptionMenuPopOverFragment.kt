/*
 * Shows a pop-over menu for users without a subscription, with one row per entry in the
 * no_subscription_menu_list string array. Row positions are matched against the companion
 * constants to pick an action: open the profile, stack the disconnect pop-over, or log out.
 * Logging out removes the stored access token and then replaces the screen with StartFragment. The
 * close button and the frContainer layout both dismiss the menu through onBackPressed, which
 * removes this fragment with FragmentManagerProvider.
 */
package com.quadedex.connectedride.fragments.dashboard.items.bike

import android.content.Context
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
import com.quadedex.connectedride.fragments.components.PopoverDisconnectBikeFragment
import com.quadedex.connectedride.fragments.dashboard.ProfileTabFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions

/**
 * a Fragment-class for the NoSubscriptionMenuPopOverFragment-view (menu item disconnect bike)
 */
class NoSubscriptionMenuPopOverFragment: Fragment(), ActivityActions {

    /**
     * These are ListView row positions, so each action only matches its label while the string
     * array lists profile, disconnect and logout in that order at 0, 1 and 2.
     */
    companion object {
        const val PROFILE = 0
        const val DISCONNECT_VYBER = 1
        const val LOGOUT = 2
    }

    /**
     * view creation
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_popover_menu, container, false)
    }

    /**
     * view creation use findViewById
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //listener for back buttons
        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            onBackPressed()
        }

        // A tap anywhere on frContainer closes the menu exactly as the close button does.
        requireView().findViewById<ConstraintLayout>(R.id.frContainer).setOnClickListener {
            onBackPressed()
        }

        //resources for menu string list
        val menuItems = resources.getStringArray(R.array.no_subscription_menu_list)

        //menu items
        val menuAdapter = MenuAdapter(activity as Context, menuItems)
        // The listener below gets positions that index into menuItems, so row 1 is menuItems[1].
        requireView().findViewById<ListView>(R.id.listView).adapter = menuAdapter
        // PROFILE, DISCONNECT_VYBER and LOGOUT react; any other row does nothing here.
        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            when(position) {
                // The menu is removed, then the profile is added on top of the screen beneath it.
                PROFILE -> {
                    FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
                    FragmentManagerProvider.addFragment(activity as AppCompatActivity, ProfileTabFragment(true), false)
                }
                // The menu is not removed first, unlike PROFILE, so the disconnect pop-over is
                // stacked on top of it.
                DISCONNECT_VYBER -> {
                    FragmentManagerProvider.addFragment(
                        activity as AppCompatActivity,
                        PopoverDisconnectBikeFragment(),
                        true
                    )
                }
                // The token is removed before the screen swap, so StartFragment is shown with no
                // access token stored under that key.
                LOGOUT -> {
                    //clear user data
                    SharedPreferencesManagerProvider.removeStringFromSharedPreferences(
                        activity as AppCompatActivity,
                        getString(R.string.access_token)
                    )

                    //logout => start page
                    FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, StartFragment())
                }

            }
        }
    }

    /**
     * back button (android OS)
     */
    override fun onBackPressed() {
        // Both dismiss listeners and the system back button end up here, so this is the single
        // call that closes the menu.
        FragmentManagerProvider.deleteFragment(
            activity as AppCompatActivity,
            this,
            true
        )
    }
}
