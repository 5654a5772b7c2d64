/*
 * Shows the details of the bike stored in Singleton as a list of title and value rows.
 * onCreateView inflates the layout, then onViewCreated pairs titles from a string array resource
 * with bike fields and hands the rows to BikeInformationAdapter. Singleton.bike must be set before
 * the view is created, and the array needs at least six titles in row order. The back button and
 * onBackPressed both remove this fragment through FragmentManagerProvider.
 */
package com.quadedex.connectedride.fragments.dashboard.items.bike

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.adapters.BikeInformationAdapter
import com.quadedex.connectedride.adapters.BikeInformationLabel
import com.quadedex.connectedride.extensions.getHumanReadableDateFormat
import com.quadedex.connectedride.extensions.parseAPIDateTime
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions

class BikeInformationFragment : Fragment(), ActivityActions {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bike_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val headers = context?.resources!!.getStringArray(R.array.bike_informations_titles_list)

        // The !! throws NullPointerException if no bike has been stored yet.
        val bike = Singleton.bike!!
        val createdAt = getHumanReadableDateFormat(parseAPIDateTime(bike.created_at))
        // A null battery list gives an empty string; two batteries with models X and Y give "X,
        // Y".
        val batteries = (bike.batteries?.map { it.battery_type.model } ?: emptyList()).joinToString(", ")

        // Only the first daily mileage entry is shown, and an empty list falls back to the unknown
        // string.
        val bikeInformationList = listOf(
            BikeInformationLabel(headers[0], bike.mileage),
            BikeInformationLabel(headers[1], bike.dailyMileages.firstOrNull()?.kilometers?.toString() ?: getString(R.string.unknown)),
            BikeInformationLabel(headers[2], bike.model.name),
            BikeInformationLabel(headers[3], bike.bin),
            BikeInformationLabel(headers[4], batteries),
            BikeInformationLabel(headers[5], createdAt)

        )

        view.findViewById<ListView>(R.id.lvBikeInformation).adapter = BikeInformationAdapter(activity as Context, bikeInformationList)
        view.findViewById<TextView>(R.id.tvTopBar).text = "Fietsinformatie"
        // Routes through onBackPressed so the button and system back share one removal path.
        view.findViewById<ImageButton>(R.id.ivBack).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        // The cast throws if the fragment is detached or its host is not an AppCompatActivity.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
