/*
 * Supplies the three dashboard tabs to a ViewPager, pairing each fragment with the title at the
 * same index of tab_list.
 */
package com.quadedex.connectedride.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.dashboard.BikeTabFragment
import com.quadedex.connectedride.fragments.dashboard.DashboardTabFragment
import com.quadedex.connectedride.fragments.dashboard.ProfileTabFragment

class TabAdapter(fm: FragmentManager, context: Context) : FragmentStatePagerAdapter(fm) {

    /**
     * The fragments are built once with the adapter, so getItem returns the same instance for a
     * position every time; the profile tab is built with false.
     */
    private val mFragmentList = arrayOf<Fragment>(DashboardTabFragment(), BikeTabFragment(), ProfileTabFragment(false))
    private val mFragmentTitleList = context.resources.getStringArray(R.array.tab_list)

    override fun getItem(position: Int): Fragment = mFragmentList[position]

    override fun getCount(): Int = mFragmentList.size

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitleList[position]
    }
}
