/*
 * Shows the users linked to the bike in Singleton as a list, and gives owner-only buttons for
 * inviting a user and disconnecting the bike when the logged-in user owns that bike. Each rebuild
 * reads Singleton.bike and Singleton.user again, so the list reflects whatever those hold when
 * setUserList runs. A row opens a detail screen only when an owner taps a non-owner. The fragment
 * passes itself to InviteUserFragment and UserFragment, and both of its userListUpdated overrides
 * rebuild the list from Singleton. All navigation goes through FragmentManagerProvider on the host
 * activity.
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
import androidx.recyclerview.widget.RecyclerView

import com.quadedex.connectedride.R
import com.quadedex.connectedride.adapters.UserRecycleAdapter
import com.quadedex.connectedride.fragments.components.InviteUserFragment
import com.quadedex.connectedride.fragments.components.PopoverDisconnectBikeFragment
import com.quadedex.connectedride.fragments.components.PopoverRemoveUserFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.UserExtendedResponse

class UsersFragment : Fragment(), ActivityActions, InviteUserFragment.OnUserInvitedListener, PopoverRemoveUserFragment.OnUserDeletedListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list is built before the buttons, and each works out ownership on its own from the
        // same Singleton.bike users; a missing bike counts as an empty list, so the list is empty
        // and the owner buttons are left untouched.
        setUserList()
        val userList = Singleton.bike?.users ?: ArrayList()
        setButtons(userList)
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener { onBackPressed() }
        requireView().findViewById<TextView>(R.id.tvTopBar).text = "Gebruikers"

    }

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    private fun setButtons(userList: List<UserExtendedResponse>) {
        // Only the VISIBLE state and the click listeners are set here; for a non-owner nothing
        // changes, so these buttons keep whatever visibility the layout gives them.
        if (isCurrentUserBikeOwner(userList)) {
            requireView().findViewById<Button>(R.id.addUser).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.deactivateVyberID).visibility = View.VISIBLE

            // The invite screen gets this fragment as its listener, so it can report back through
            // one of the userListUpdated overrides.
            requireView().findViewById<Button>(R.id.addUser).setOnClickListener{
                FragmentManagerProvider.addFragment(
                        activity as AppCompatActivity,
                    InviteUserFragment(this),
                        true
                )
            }

            requireView().findViewById<Button>(R.id.deactivateVyberID).setOnClickListener {
                FragmentManagerProvider.addFragment(
                        activity as AppCompatActivity,
                    PopoverDisconnectBikeFragment(),
                        true
                )
            }

        }
    }

    private fun setUserList() {
        // This is read again on every rebuild, so a refresh picks up any changes made to
        // Singleton.bike in the meantime.
        val usersList = Singleton.bike?.users ?: ArrayList()
        val isCurrentUserBikeOwner = isCurrentUserBikeOwner(usersList)
        // The adapter gets its own mutable copy, while the click handler below indexes the
        // original usersList; both start in the same order, so adapterPosition 2 maps to
        // usersList[2].
        val usersAdapter = UserRecycleAdapter(usersList.toMutableList())
        usersAdapter.onItemClickListener = View.OnClickListener { view ->
            val holder = view?.tag as RecyclerView.ViewHolder

            /** Handle removing a user */
            val user = usersList[holder.adapterPosition]


            // The detail screen opens only when the tapped user is not an owner and the current
            // user is; an owner tapping their own row does nothing, and taps from a non-owner are
            // ignored entirely.
            if (!user.pivot!!.is_owner && isCurrentUserBikeOwner){
                val fragment = UserFragment(this)
                fragment.user = user
                FragmentManagerProvider.addFragment(
                        activity as AppCompatActivity,
                    fragment,
                        true
                )
            }
        }

        // Setting a new adapter replaces the old one, so each refresh rebuilds all rows rather
        // than updating single items.
        requireView().findViewById<RecyclerView>(R.id.rvUsers).adapter = usersAdapter
        requireView().findViewById<RecyclerView>(R.id.rvUsers).invalidate()
    }

    /**
     * The passed list is ignored and the rebuild reads Singleton.bike, so callers must update that
     * first.
     */
    override fun userListUpdated(userList: List<UserExtendedResponse>) {
        setUserList()
    }

    /**
     * This is the same rebuild as the overload above, for callers that have no list to pass.
     */
    override fun userListUpdated() {
        setUserList()
    }

    /** Check if the currently logged in user is the owner of the bike */
    private fun isCurrentUserBikeOwner(userList: List<UserExtendedResponse>): Boolean {
        val currentUser = Singleton.user

        // The current user's entry is found by id; if there is no match or it has no pivot, the
        // result is false, so the user is treated as not the owner.
        val user = userList.firstOrNull { it.id == currentUser?.id }
        return user?.pivot?.is_owner ?: false
    }
}
