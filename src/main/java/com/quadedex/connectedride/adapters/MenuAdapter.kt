/*
 * Lists a plain array of strings, each shown as a basic_arrow_item row with the string as its
 * title. Positions index straight into dataSource, and each item id is the position itself.
 */
package com.quadedex.connectedride.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.quadedex.connectedride.R

class MenuAdapter(private val context: Context,
                  private val dataSource: Array<String>) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Any = dataSource[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = dataSource.size

    /**
     * Each call inflates a new row, and convertView is not reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        //basic arrow item
        val view: View = this.inflater.inflate(R.layout.basic_arrow_item, parent, false)

        //set title
        view.findViewById<TextView>(R.id.title).text = getItem(position) as String

        return view
    }
}
