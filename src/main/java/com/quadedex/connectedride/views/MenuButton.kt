/*
 * A button view that shows the profile image of Singleton.user when that user has an image path,
 * and opens PopoverMenuFragment when tapped.
 */
package com.quadedex.connectedride.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.components.PopoverMenuFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton

class MenuButton: ConstraintLayout, View.OnClickListener {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // With a non-null root, inflate returns that root, so the listener is set on this whole
        // view.
        inflate(context, R.layout.menu_button, this).setOnClickListener(this)

        // The image is loaded once, in the constructor, so later changes to the user's image path
        // are not shown. Picasso loads it asynchronously, resizes it to 300x300 and crops the
        // centre.
        Singleton.user?.profile_image_path?.let { path ->
            Picasso.get()
                .load("https://api.ride-service.example" + path)
                .resize(300, 300)
                .centerCrop()
                .into(findViewById<ImageView>(R.id.ivMenuBtn))
        }

    }

    override fun onClick(v: View?) {  
        // The cast requires the view's context to be an AppCompatActivity; any other context type
        // throws ClassCastException.
        FragmentManagerProvider.addFragment(context as AppCompatActivity,
            fragment = PopoverMenuFragment(),
            fade = true
        )
    }
}
