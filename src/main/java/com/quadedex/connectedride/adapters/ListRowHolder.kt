/*
 * Holds the head and foot TextViews of one list row; the casts throw if row is null or lacks
 * either view.
 */
package com.quadedex.connectedride.adapters

import android.view.View
import android.widget.TextView
import com.quadedex.connectedride.R

internal class ListRowHolder(row: View?) {
    val label: TextView
    val text: TextView

    init {
        this.label = row?.findViewById(R.id.headTextView) as TextView
        this.text = row?.findViewById(R.id.footTextView) as TextView
    }
}
