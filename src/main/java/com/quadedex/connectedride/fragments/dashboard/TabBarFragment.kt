/*
 * Sets up a tabbed screen: the inflated layout holds a ViewPager and a TabLayout, the pager gets a
 * TabAdapter built from the host activity's fragment manager, and the tabs are then linked to the
 * pager and given icons. A selection listener keeps the icons of every tab except position 2
 * tinted to show which one is current. All setup happens in onViewCreated and is skipped entirely
 * when no activity is attached.
 */
package com.quadedex.connectedride.fragments.dashboard

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.quadedex.connectedride.R
import com.quadedex.connectedride.adapters.TabAdapter

class TabBarFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tabbar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val supportFragmentManager = activity?.supportFragmentManager
        // With no activity the pager gets no adapter and the tab bar stays empty.
        if (supportFragmentManager != null) {
            view.findViewById<ViewPager>(R.id.viewPager).adapter =
                TabAdapter(
                    supportFragmentManager,
                    activity as Context
                )
            // setupWithViewPager rebuilds the tabs from the adapter, so the icons below must be
            // set after this call or they would be replaced.
            view.findViewById<TabLayout>(R.id.tabLayout)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

            // Tab 0 starts with the selected colour and tab 1 with the unselected one, matching
            // the pager's first page; getTabAt returns null if the adapter has fewer pages, and
            // the safe calls then skip the tinting.
            view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.setIcon(R.drawable.dashboard_tabbar)
            view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.icon?.setColorFilter(
                activity?.resources?.getColor(R.color.colorPrimary) ?: 0,
                PorterDuff.Mode.SRC_IN
            )

            view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.setIcon(R.drawable.bike_tabbar)
            view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.icon?.setColorFilter(
                activity?.resources?.getColor(R.color.lighTextColor) ?: 0,
                PorterDuff.Mode.SRC_IN
            )

            view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)?.setIcon(R.drawable.profile_picture)
            // The profile tab (position 2) keeps its own icon colours
            view.findViewById<TabLayout>(R.id.tabLayout)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        // A null tab also passes this check, but its icon is then null and nothing
                        // is tinted.
                        if (tab?.position != 2) {
                            tab?.icon?.setColorFilter(
                                activity?.resources?.getColor(R.color.colorPrimary) ?: 0,
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }

                    // The leaving tab goes back to the light colour that tab 1 was given at setup.
                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        if (tab?.position != 2) {
                            tab?.icon?.setColorFilter(
                                activity?.resources?.getColor(R.color.lighTextColor) ?: 0,
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        if (tab?.position != 2) {
                            tab?.icon?.setColorFilter(
                                context?.resources?.getColor(R.color.colorPrimary) ?: 0,
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }

                })
        }
    }


}
