/*
 * Shows the bike's service screen: a top bar with a back button, a maintenance line and a warranty
 * entry that stacks WarrantyProvisionsFragment. setMaintenance reads the threshold distance and
 * date from Singleton.bike, together with its mileage. It turns them into the remaining
 * kilometres, days or months, or an immediate-maintenance message. If there is no threshold, it
 * hides the maintenance container. It runs from onViewCreated because it finds its views through
 * requireView().
 */
package com.quadedex.connectedride.fragments.dashboard.items.bike

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.components.WarrantyProvisionsFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.views.BasicArrowItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ServiceFragment : Fragment(), ActivityActions {
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(
            activity as AppCompatActivity,
            this,
            true
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      requireView().findViewById<TextView>(R.id.tvTopBar).text = "Service"

        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener{
            onBackPressed()
        }

        setMaintenance()

        requireView().findViewById<BasicArrowItem>(R.id.warrantyItem).setLabel("Garantiebepalingen")
        requireView().findViewById<BasicArrowItem>(R.id.warrantyItem).setOnClickListener{
            FragmentManagerProvider.addFragment(
                activity as AppCompatActivity,
                WarrantyProvisionsFragment(),
                true
            )
        }
    }

    private fun setMaintenance(){

        if(Singleton.bike?.maintenance_threshold != null) {
            // A missing distance counts as 0. Mileage goes through Double to Int, dropping any
            // fraction, so 1234.9 becomes 1234, and null becomes 0.
            val threshold = Singleton.bike?.maintenance_threshold?.distance ?: 0
            val currentMileage = Singleton.bike?.mileage?.toDouble()?.toInt() ?: 0
            var format = SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("nl"))
            // The date is read as yyyy-MM-dd, which gives midnight at the start of that day in the
            // device's default time zone.
            var rawDate: Date = format.parse(Singleton.bike?.maintenance_threshold?.date)
            // timestamps in seconds
            var timestampMaintenance = rawDate.time / 1000
            var timestampNow = Date().time / 1000


            // The countdown only appears when the date is still ahead and kilometres remain. A
            // past date or a mileage at or over the threshold shows the immediate-maintenance
            // text.
            if (timestampMaintenance >= timestampNow && threshold - currentMileage > 0) {
                // Kilometres take priority when close: a threshold of 5000 and a mileage of 4800
                // leave 200, shown as "200 km" whatever the date.
                if (threshold - currentMileage < 500) {
                    requireView().findViewById<TextView>(R.id.numberOfDays).text =
                        (threshold - currentMileage).toString() + " km"
                } else if (timestampMaintenance - timestampNow <= 60 * 60 * 24 * 30) {
                    // Integer division truncates, so 36 hours ahead shows 1 dagen.
                    val days = ((timestampMaintenance - timestampNow) / 86400).toInt()
                    requireView().findViewById<TextView>(R.id.numberOfDays).text =
                        days.toString() + " dagen"
                } else if (timestampMaintenance - timestampNow >= 60 * 60 * 24 * 30) {
                    // Months are whole 30-day blocks, rounded down, so 75 days gives 2. A
                    // difference of exactly 30 days is already taken by the days branch.
                    val months = ((timestampMaintenance - timestampNow) / (60 * 60 * 24 * 30)).toInt()
                    requireView().findViewById<TextView>(R.id.numberOfDays).text =
                        getString(R.string.maintenanceMonths, months)
                } else {
                    requireView().findViewById<View>(R.id.maintenanceContainer).visibility = View.GONE
                }
            } else {
                requireView().findViewById<TextView>(R.id.numberOfDays).text =
                    "Direct onderhoud nodig"
            }
        } else {
            // Without a maintenance threshold on the bike, the maintenance section is removed from
            // the layout.
            requireView().findViewById<View>(R.id.maintenanceContainer).visibility = View.GONE
        }
    }
}
