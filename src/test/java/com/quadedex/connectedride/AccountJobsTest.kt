package com.quadedex.connectedride

import android.view.View
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountJobsTest : AppTest() {

    @Test
    fun startWithoutTokenShowsRegisterAndLogin() {
        val activity = launch().get()
        val start = waitForScreen<StartFragment>(activity)
        assertEquals(View.VISIBLE, start.requireView().findViewById<View>(R.id.register).visibility)
        assertEquals("Registreren", start.text(R.id.register))
        assertEquals("Inloggen", start.text(R.id.login))
    }
}
