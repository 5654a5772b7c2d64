/*
 * Two-segment toggle view inflated from view_option_toggle. Tapping either label, or calling
 * setDefaultSelected, goes through setSelected. That method restyles both segments, marks the
 * chosen one, records it in selected and hands its label text to the registered listener.
 * setEventListener must be called before the first tap or setDefaultSelected, because setSelected
 * reads the listener without a check.
 */
package com.quadedex.connectedride.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quadedex.connectedride.R
import kotlinx.android.synthetic.main.view_option_toggle.view.*

class OptionToggle : ConstraintLayout {

    // Stays uninitialised until setEventListener runs; reading it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var optionToggleSelectedListener: OptionToggleSelectedListener
    // Starts as ONE even though neither segment is drawn as checked until setSelected first runs;
    // only setSelected changes it.
    var selected: DefaultSelected = DefaultSelected.ONE
        private set

    interface OptionToggleSelectedListener {
        fun onItemSelect(selected: String)
    }

    // All three constructors inflate the same layout and wire both labels to setSelected, so the
    // view behaves the same whether it is built in code or from XML.
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_option_toggle, this)

        tvOptionOne.setOnClickListener {
            setSelected(it as TextView)
        }

        tvOptionTwo.setOnClickListener {
            setSelected(it as TextView)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.view_option_toggle, this)

        tvOptionOne.setOnClickListener {
            setSelected(it as TextView)
        }

        tvOptionTwo.setOnClickListener {
            setSelected(it as TextView)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttribute: Int) : super(context, attributeSet, defStyleAttribute) {
        inflate(context, R.layout.view_option_toggle, this)

        tvOptionOne.setOnClickListener {
            setSelected(it as TextView)
        }

        tvOptionTwo.setOnClickListener {
            setSelected(it as TextView)
        }
    }

    fun setEventListener(optionToggleSelectedListener: OptionToggleSelectedListener) {
        this.optionToggleSelectedListener = optionToggleSelectedListener
    }

    // Both segments are reset before the chosen one is styled, so at most one looks checked.
    // Unchecked text is black at alpha 102 of 255 (40 percent opaque); the chosen text is opaque
    // white.
    private fun setSelected(button: TextView) {
        tvOptionOne.setTextColor(Color.argb(102, 0, 0, 0))
        tvOptionTwo.setTextColor(Color.argb(102, 0, 0, 0))
        tvOptionOne.setBackgroundResource(R.drawable.question_item_left_unchecked)
        tvOptionTwo.setBackgroundResource(R.drawable.question_item_right_unchecked)
        button.setTextColor(Color.argb(255, 255, 255, 255))

        // A TextView matching neither id keeps its unchecked background and leaves selected
        // unchanged, but it still gets white text and reaches the listener.
        when(button.id) {
            R.id.tvOptionOne -> {
                selected = DefaultSelected.ONE
                button.setBackgroundResource(R.drawable.question_item_left_checked)
            }
            R.id.tvOptionTwo -> {
                selected = DefaultSelected.TWO
                button.setBackgroundResource(R.drawable.question_item_right_checked)
            }
        }

        // The listener receives the visible label text, such as a value passed to setLabels, not
        // the DefaultSelected value.
        optionToggleSelectedListener.onItemSelect(button.text.toString())
    }

    fun setLabels(optionOne: String, optionTwo: String) {
        tvOptionOne.text = optionOne
        tvOptionTwo.text = optionTwo
    }

    // This triggers the listener exactly as a tap would, so the listener must already be set.
    fun setDefaultSelected(defaultSelected: DefaultSelected) {
        when(defaultSelected) {
            DefaultSelected.ONE -> setSelected(tvOptionOne)
            DefaultSelected.TWO -> setSelected(tvOptionTwo)
        }
    }

    enum class DefaultSelected {
        ONE,
        TWO
    }
}
