/*
 * Backs a dashboard menu list from two parallel resource arrays, dashboard_menu_titles_list and
 * dashboard_menu_images_list, which are matched by position. Each getView call inflates a
 * bike_dashboard_menu_item row and fills in the title and leading icon for that position.
 */
package com.quadedex.connectedride.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.quadedex.connectedride.R

class BikeDashboardMenuAdapter(context: Context) : BaseAdapter() {
    /**
     * getCount uses this array's size, so the images array needs at least as many entries, or
     * getView throws for the extra positions.
     */
    private val titles: Array<String> = context.resources.getStringArray(R.array.dashboard_menu_titles_list)
    /**
     * The icon ids are read once, and the TypedArray is recycled straight away.
     */
    private val images: IntArray = context.resources.obtainTypedArray(R.array.dashboard_menu_images_list)
        .let { array -> IntArray(array.length()) { array.getResourceId(it, -1) }.also { array.recycle() } }
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Any = titles[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = titles.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        //bike dashboard menu item
        val view: View = this.inflater.inflate(R.layout.bike_dashboard_menu_item, parent, false)

        //set title
        view.findViewById<TextView>(R.id.title).text = getItem(position) as String

        //set icon
        view.findViewById<ImageView>(R.id.leadingImage).setImageResource(images[position])

        return view
    }
}
