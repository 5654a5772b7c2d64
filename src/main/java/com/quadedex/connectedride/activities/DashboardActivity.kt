package com.quadedex.connectedride.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.MasterHolderFragment
import com.quadedex.connectedride.interfaces.ActivityActions

/**
 * Hosts the selected bike's screens: its MasterHolderFragment adds the TabBarFragment.
 */
class DashboardActivity : AppCompatActivity() {

    /**
     * Saved fragments are not restored, as in MainActivity; MasterHolderFragment adds the tab bar
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate gets null rather than savedInstanceState, so after a recreate the
        // fragment manager brings nothing back and setContentView below starts the screens from
        // scratch.
        super.onCreate(null)
        setContentView(R.layout.activity_main)
    }

    /**
     * Back presses go to the current fragment when it implements ActivityActions, as in
     * MainActivity.
     */
    override fun onBackPressed() {
        (MasterHolderFragment().getCurrentFragment(this) as? ActivityActions)?.onBackPressed()
    }
}
