/*
 * Yes/No answer view inflated from view_question_items. A tap on either answer runs setSelected,
 * which restyles both answers, highlights the tapped one and stores a fixed code in selected. It
 * then passes the tapped label's text to the listener. setEventListener must be called before any
 * tap, because the listener is read without a check.
 */
package com.quadedex.connectedride.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quadedex.connectedride.R
import kotlinx.android.synthetic.main.view_question_items.view.*

class QuestionItems : ConstraintLayout {

    // Empty until the first tap. After that it holds "Ja" or "Nee", which do not depend on the
    // label text.
    var selected: String = ""
        private set
    // Uninitialised until setEventListener runs; a tap before then throws
    // UninitializedPropertyAccessException.
    private lateinit var questionItemSelectedListener: QuestionItemSelectedListener

    interface QuestionItemSelectedListener {
        fun onItemSelect(selected: String)
    }

    // All three constructors inflate the layout and wire both answers identically.
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_question_items, this)

        tvAnswerNo.setOnClickListener {
            setSelected(it as TextView)
        }

        tvAnswerYes.setOnClickListener {
            setSelected(it as TextView)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.view_question_items, this)

        tvAnswerNo.setOnClickListener {
            setSelected(it as TextView)
        }

        tvAnswerYes.setOnClickListener {
            setSelected(it as TextView)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttribute: Int) : super(context, attributeSet, defStyleAttribute) {
        inflate(context, R.layout.view_question_items, this)

        tvAnswerNo.setOnClickListener {
            setSelected(it as TextView)
        }

        tvAnswerYes.setOnClickListener {
            setSelected(it as TextView)
        }
    }

    fun setEventListener(questionItemSelectedListener: QuestionItemSelectedListener) {
        this.questionItemSelectedListener = questionItemSelectedListener
    }

    // Yes uses the left-side drawables and No the right-side ones. Unchecked text is black at
    // alpha 102 of 255; the tapped answer gets opaque white.
    private fun setSelected(button: TextView) {
        tvAnswerYes.setTextColor(Color.argb(102, 0, 0, 0))
        tvAnswerNo.setTextColor(Color.argb(102, 0, 0, 0))
        tvAnswerYes.setBackgroundResource(R.drawable.question_item_left_unchecked)
        tvAnswerNo.setBackgroundResource(R.drawable.question_item_right_unchecked)
        button.setTextColor(Color.argb(255, 255, 255, 255))

        when(button.id) {
            R.id.tvAnswerYes -> {
                selected = "Ja"
                button.setBackgroundResource(R.drawable.question_item_left_checked)
            }
            R.id.tvAnswerNo -> {
                selected = "Nee"
                button.setBackgroundResource(R.drawable.question_item_right_checked)
            }
        }

        // This passes the label's displayed text, which can differ from the code stored in
        // selected.
        questionItemSelectedListener.onItemSelect(button.text.toString())
    }
}
