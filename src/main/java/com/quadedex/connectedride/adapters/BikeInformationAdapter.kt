/*
 * Adapts a list of BikeInformationLabel values for a list widget: each position maps to one label,
 * and getView inflates a row and fills its label and text fields through a ListRowHolder.
 */
package com.quadedex.connectedride.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.quadedex.connectedride.R

/**
 * Lists bike information as label rows, each row shown through a ListRowHolder.
 */
class BikeInformationAdapter(context: Context, private val labels: List<BikeInformationLabel>) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Valid positions run from 0 to getCount() - 1; an index outside that range throws from the
     * list lookup.
     */
    override fun getItem(position: Int): Any = labels[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = labels.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        //bike information row
        val view: View = this.inflater.inflate(R.layout.bike_information_item, parent, false)
        // A new row is inflated and bound on every call, since convertView is not reused.
        val holder = ListRowHolder(view)
        holder.label.text = labels[position].label
        holder.text.text = labels[position].text
        return view
    }
}
