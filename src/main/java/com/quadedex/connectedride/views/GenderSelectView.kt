/*
 * A two-button selector that stores the chosen gender as an Int in selectedGender and styles the
 * chosen button. Both click listeners route through setGender. It first resets both buttons to the
 * normal background and dark text, then highlights the one matching the value. The constructor
 * never calls setGender, so no button looks selected until a click or an explicit call, even
 * though selectedGender starts as MALE.
 */
package com.quadedex.connectedride.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.quadedex.connectedride.R

class GenderSelectView: ConstraintLayout {

    companion object {
        const val MALE = 1
        const val FEMALE = 2
    }


    var selectedGender = MALE

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        inflate(context, R.layout.gender_select_view, this)

        findViewById<Button>(R.id.btnMale).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                setGender(MALE)
            }
        })

        findViewById<Button>(R.id.btnFemale).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                setGender(FEMALE)
            }
        })

    }

    /**
     * Public, so outside code can preset the selection the same way the click listeners do.
     */
    fun setGender(gender: Int) {
        selectedGender = gender

        findViewById<Button>(R.id.btnMale).setBackgroundResource(R.drawable.round_corners_segmented_button_normal)
        findViewById<Button>(R.id.btnFemale).setBackgroundResource(R.drawable.round_corners_segmented_button_normal)

        findViewById<Button>(R.id.btnMale).setTextColor(ContextCompat.getColor(context, R.color.darkTextColor))
        findViewById<Button>(R.id.btnFemale).setTextColor(ContextCompat.getColor(context, R.color.darkTextColor))

        // Any value other than MALE or FEMALE is still stored but highlights nothing. For example,
        // setGender(0) leaves both buttons in the normal style.
        when (gender) {
            MALE -> {
                findViewById<Button>(R.id.btnMale).setBackgroundResource(R.drawable.round_corners_segmented_button_selected)
                findViewById<Button>(R.id.btnMale).setTextColor(Color.WHITE)
            }
            FEMALE -> {
                findViewById<Button>(R.id.btnFemale).setBackgroundResource(R.drawable.round_corners_segmented_button_selected)
                findViewById<Button>(R.id.btnFemale).setTextColor(Color.WHITE)
            }
        }
    }

}
