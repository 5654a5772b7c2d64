/*
 * Shows one user's detail screen, with the user's name in the top bar and a remove button that
 * stacks PopoverRemoveUserFragment. That pop-over gets this fragment as its listener. When it
 * reports userListUpdated, the call is forwarded to the callback given at construction, and then
 * this screen closes itself. The user property must be assigned before the view is created,
 * because onViewCreated reads it.
 */
package com.quadedex.connectedride.fragments.dashboard.items.bike

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.components.PopoverRemoveUserFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.UserExtendedResponse

class UserFragment(val callback: PopoverRemoveUserFragment.OnUserDeletedListener) : Fragment(), PopoverRemoveUserFragment.OnUserDeletedListener, ActivityActions {

    lateinit var user: UserExtendedResponse

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(
            activity as AppCompatActivity,
            this,
            true
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var userName: String? = ""
        // The name is built as first name, a space, then last name, so "Ann" with an empty last
        // name gives "Ann ". Only when both are empty does the email replace it.
        userName += user.first_name + " "
        userName += user.last_name
        if(user.first_name.isEmpty() && user.last_name.isEmpty()) {
            userName = user.email
        }

        requireView().findViewById<TextView>(R.id.tvTopBar).text = userName

        // The same name string is inserted into the removeUser text, so the button names the user
        // it removes.
        requireView().findViewById<Button>(R.id.deactivateUser).text = getString(R.string.removeUser, userName)
        requireView().findViewById<Button>(R.id.deactivateUser).setOnClickListener{
            FragmentManagerProvider.addFragment(
                activity as AppCompatActivity,
                PopoverRemoveUserFragment(user, this),
                true
            )
        }

        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener{
            onBackPressed()
        }
    }

    override fun userListUpdated() {
        // The owner's callback runs before this screen closes, so the list it holds is updated
        // while the user detail is still removed.
        callback.userListUpdated()
        onBackPressed()
    }
}
