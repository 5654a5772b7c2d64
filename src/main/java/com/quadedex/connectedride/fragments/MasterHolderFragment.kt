/*
 * Hosts a plain container layout and, once its view exists, adds one child fragment through
 * FragmentManagerProvider. If subFragment was set beforehand, that fragment is added; otherwise
 * the hosting activity's type picks a start screen. getCurrentFragment separately reports
 * whichever fragment currently occupies the layoutContent container of a given activity.
 */
package com.quadedex.connectedride.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.activities.DashboardActivity
import com.quadedex.connectedride.activities.MainActivity
import com.quadedex.connectedride.fragments.dashboard.TabBarFragment
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider

/**
 * MasterHolderFragment
 *
 * Frame container view for sub-fragments
 *
 */

class MasterHolderFragment : Fragment() {

    /**
     * Read only in onViewCreated, so it must be assigned before the view is created; changing it
     * afterwards does not change what was added.
     */
    var subFragment : Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_master_holder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        subFragment?.let {
            // Add sub-fragment
            FragmentManagerProvider.addFragment(activity as AppCompatActivity, it)
        } ?: run {

            // If the host is neither MainActivity nor DashboardActivity, nothing is added and the
            // container stays empty.
            if (activity is MainActivity) {
                FragmentManagerProvider.addFragment(activity as AppCompatActivity, StartFragment())
            } else if (activity is DashboardActivity) {
                FragmentManagerProvider.addFragment(activity as AppCompatActivity, TabBarFragment())
            }
        }
    }

    /**
     * Gets current displayed fragment for activity
     *
     * @param [activityFragment] AppCompatActivity
     * @return current Fragment or null
     */

    fun getCurrentFragment(activityFragment : AppCompatActivity): Fragment? =
        activityFragment.supportFragmentManager?.findFragmentById(R.id.layoutContent)
}
