/*
 * Shows the confirmation screen after an email has been sent. The title and the top bar both get
 * the same title string. The message is picked by newUser, with resetValue formatted into either
 * the new-user or the forgot-password string. Back removes this fragment and adds LoginFragment.
 */
package com.quadedex.connectedride.fragments.login_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.addFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.deleteFragment
import com.quadedex.connectedride.interfaces.ActivityActions

/**
 * resetValue defaults to an empty string; RegisterFragment passes true with the registered email.
 */
class VerificationFragment(val newUser: Boolean, val resetValue: String = "") :
    Fragment(),
    ActivityActions {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvResetTitle).text =
            getString(R.string.emailResetTitle)
        requireView().findViewById<TextView>(R.id.tvTopBar).text =
            getString(R.string.emailResetTitle)
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        // newUser true uses the newUserEmail text, and false uses forgotPasswordEmail; either way
        // resetValue fills the format argument.
        if (newUser) {
            requireView().findViewById<TextView>(R.id.tvResetMessage).text =
                getString(R.string.newUserEmail, resetValue)
        } else {
            requireView().findViewById<TextView>(R.id.tvResetMessage).text =
                getString(R.string.forgotPasswordEmail, resetValue)
        }
    }

    override fun onBackPressed() {
        // This instance is removed before LoginFragment is added, so the verification screen is
        // not left under the login screen.
        deleteFragment(activity as AppCompatActivity, this)
        addFragment(activity as AppCompatActivity, LoginFragment(), true)
    }
}
