/*
 * Helpers that run fragment transactions on the activity's support fragment manager, all aimed at
 * the R.id.layoutContent container, with an optional fade_in/fade_out animation pair. addFragment
 * stacks a fragment over the current one and records a back stack entry, replaceFragment swaps the
 * container content without one, and the two delete methods remove a single fragment. Every
 * transaction is committed with commitAllowingStateLoss, so it still runs after the activity has
 * saved its state, but that change may be missing when the state is restored. Keyboard hiding and
 * back stack clearing sit alongside.
 */
package com.quadedex.connectedride.helpers

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.MasterHolderFragment
import com.quadedex.connectedride.fragments.components.LoadingFragment

class FragmentManagerProvider
{
    companion object
    {

        fun addFragment(activity: AppCompatActivity, fragment: Fragment, fade: Boolean = false)
        {
            val fragmentManager = activity.supportFragmentManager

            val fragmentTransaction = fragmentManager.beginTransaction()

            if (fade)
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

            // Because the transaction is added with a null name, pressing back pops it and removes
            // this fragment. Since it is an add rather than a replace, the fragment below stays in
            // the container.
            fragmentTransaction.add(R.id.layoutContent, fragment).addToBackStack(null).commitAllowingStateLoss()
        }

        fun replaceFragment(activity: AppCompatActivity, fragment: Fragment, fade: Boolean = false)
        {
            val fragmentManager = activity.supportFragmentManager

            val fragmentTransaction = fragmentManager.beginTransaction()

            if (fade)
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

            // No back stack entry is recorded here, so pressing back will not bring back the
            // fragment that was replaced.
            fragmentTransaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss()
        }

        fun deleteFragment(activity: AppCompatActivity, fragment: Fragment, animated: Boolean = false)
        {
            val fragmentManager = activity.supportFragmentManager

            // The fragment is removed only when the back stack holds at least two entries. With
            // zero or one entry, the call does nothing. The remove itself is not added to the back
            // stack.
            if (fragmentManager.backStackEntryCount > 1)
            {
                val ft = fragmentManager.beginTransaction()

                if (animated)
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

                ft.remove(fragment).commitAllowingStateLoss()
            }
        }

        fun deleteCurrentFragment(activity: AppCompatActivity, animated: Boolean = false)
        {
            // When the activity is finishing, nothing is removed.
            if (!activity.isFinishing)
            {
                val fragmentManager = activity.supportFragmentManager

                // The fragment to remove comes from getCurrentFragment, called on a newly created
                // MasterHolderFragment. A null result makes the whole call a no-op.
                val currentFragment = MasterHolderFragment().getCurrentFragment(activity)

                if (currentFragment != null)
                {
                    // A LoadingFragment gets an extra remove transaction with no animation,
                    // committed before the main one below.
                    if (currentFragment is LoadingFragment)
                    {
                        fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss()
                    }

                    val ft = fragmentManager.beginTransaction()

                    if (animated)
                        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

                    ft.remove(currentFragment).commitAllowingStateLoss()
                }
            }
        }

        fun hideKeyboard(context: Context, view: View)
        {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }


        fun clearBackStack(activity: AppCompatActivity)
        {
            val fm = activity.supportFragmentManager
            // The count is read once at the start. popBackStack is asynchronous, so the count does
            // not change during the loop, and each pass queues one pop. For example, 3 entries
            // give 3 queued pops.
            for (i in 0 until fm.backStackEntryCount)
            {
                fm.popBackStack()
            }
        }
    }
}
