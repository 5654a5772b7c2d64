/*
 * Lists the users linked to a bike in a RecyclerView, showing each one's picture, name, role and a
 * detail icon. onCreateViewHolder inflates the user_item layout and gives each UserHolder the
 * shared onItemClickListener. onBindViewHolder works out whether the signed-in user
 * (Singleton.user) owns the bike in this list, then passes that flag and the row's user to
 * UserHolder.setUserData. onItemClickListener must be assigned before the first holder is created,
 * or the lateinit read throws.
 */
package com.quadedex.connectedride.adapters

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.constants.NetworkingConstants
import com.quadedex.connectedride.extensions.inflate
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.models.UserExtendedResponse

class UserRecycleAdapter(val users: MutableList<UserExtendedResponse> = ArrayList()) : RecyclerView.Adapter<UserRecycleAdapter.UserHolder>() {

    /**
     * Shared by every row; the clicked view's tag holds its UserHolder, so the listener can tell
     * which row was tapped.
     */
    lateinit var onItemClickListener: View.OnClickListener

    /**
     * Creates a RecyclerView item holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserHolder {
        val inflatedView = parent.inflate(R.layout.user_item, false)
        return UserHolder(inflatedView, onItemClickListener)
    }

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: UserHolder, position: Int) {
        // The whole list is scanned on every bind, because ownership depends on the signed-in
        // user's entry, not on the row being drawn.
        val isCurrentUserOwner = isCurrentUserBikeOwner(users)

        val itemUser = users[position]
        holder.setUserData(itemUser, isCurrentUserOwner)
    }

    /**
     * Used to determine if the current user is the bike owner or not
     */
    private fun isCurrentUserBikeOwner(userList: List<UserExtendedResponse>): Boolean {
        // Gives false when no entry has the current user's id or that entry's pivot is null.
        return userList.find {
           it.id == Singleton.user?.id
        }?.pivot?.is_owner ?: false
    }

    class UserHolder(v: View, onItemClickListener: View.OnClickListener) : RecyclerView.ViewHolder(v) {

        init {
            // Storing the holder in the tag lets the single shared listener get back to the row
            // from the clicked view.
            v.tag = this
            v.setOnClickListener(onItemClickListener)
        }

        private val mProfileImage: ImageView = v.findViewById(R.id.profileImage)
        private val mFullName: TextView = v.findViewById(R.id.fullName)
        private val mRole: TextView = v.findViewById(R.id.role)
        private val mDetail: ImageView = v.findViewById(R.id.ivDetail)

        fun setUserData(user: UserExtendedResponse, isCurrentUserOwner: Boolean) {
            // With no image path a recycled row drops the last loaded picture for the default one.
            if(!user.profile_image_path.isNullOrEmpty()) {
                Picasso.get().load(Uri.parse(NetworkingConstants.BASE_IMAGE_PATH + user.profile_image_path))
                    .into(mProfileImage)
            } else {
                // Stops a pending load from a previous user of this recycled row from replacing
                // the default picture when it finishes.
                Picasso.get().cancelRequest(mProfileImage)
                mProfileImage.setImageResource(R.drawable.profile_picture)
            }
            // A user with first name "Ann" and an empty last name shows "Ann " with a trailing
            // space.
            mFullName.text = user.first_name + " " + user.last_name

            // If both first and last names are empty in the response, set the e-mail instead
            if (user.first_name.isEmpty() && user.last_name.isEmpty()) {
                mFullName.text =  user.email
            }

            when {
                // The owner branch is tested first, so a user flagged both owner and invited is
                // shown as owner with no detail icon.
                user.pivot.is_owner -> {
                    mRole.text = mRole.context.getString(R.string.owner)
                    mDetail.visibility = View.GONE
                }
                user.pivot.is_invited -> {
                    mRole.text = mRole.context.getString(R.string.invited)
                    mDetail.visibility = View.VISIBLE
                }
                else -> {
                    mRole.text = mRole.context.getString(R.string.user)
                    mDetail.visibility = View.VISIBLE
                }
            }
            // This overrides the choice above, so the detail icon shows only when the viewer owns
            // the bike and the row's user is not the owner.
            if (!isCurrentUserOwner) { // hide when current user is not owner
                mDetail.visibility = View.GONE
            }
        }
    }
}
