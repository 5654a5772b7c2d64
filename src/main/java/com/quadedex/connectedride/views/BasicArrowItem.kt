/*
 * A ConstraintLayout that inflates basic_arrow_item into itself and lets callers set the text of
 * its title view.
 */
package com.quadedex.connectedride.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.quadedex.connectedride.R

class BasicArrowItem: ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        inflate(context, R.layout.basic_arrow_item, this)
    }

    /**
     * Looks the TextView up on each call. It relies on the inflated layout holding a view with id
     * title.
     */
    fun setLabel(text: String) {
        val label = findViewById<TextView>(R.id.title)
        label.text = text
    }
}
