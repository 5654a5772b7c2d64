/*
 * Shows the bike's last known location from Singleton.bike as a relative "time ago" label, a map
 * marker and a button that opens a maps directions link. onViewCreated fills the label, asks the
 * child SupportMapFragment for its map, which later calls back onMapReady, and wires the button.
 * The map and the link each read the location fields when they run, not when the view is created.
 * Both a back press and a returning navigation remove this fragment through
 * FragmentManagerProvider.
 */
package com.quadedex.connectedride.fragments.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.parseAPIDateTime
import com.quadedex.connectedride.extensions.showTimeAgo
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions

class FindABikeFragment : Fragment(), OnMapReadyCallback, ActivityActions {

    companion object {
        // Request code for the navigation intent; the fragment closes once navigation returns
        const val BACK_TO_APP = 100
    }

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // When the bike or its location is null, each coordinate falls back to 0.0, so the marker
        // lands at latitude 0, longitude 0.
        val bikeLocation =LatLng(
            Singleton.bike?.latestLocation?.latitude ?: 0.0,
            Singleton.bike?.latestLocation?.longitude ?: 0.0
        )

        googleMap.addMarker(MarkerOptions().position(bikeLocation).title("Laatste locatie van de fiets"))
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(bikeLocation))
        // moveCamera has already centred the view instantly, so this call only animates the zoom
        // to level 10 on the same point.
        googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom( bikeLocation, 10f ) );
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_find_a_bike, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An absent or empty updated_at skips parsing and shows the locationUnknown string
        // instead.
        val location = if ((Singleton.bike?.latestLocation?.updated_at ?: "").length > 0) {
            showTimeAgo(parseAPIDateTime(Singleton.bike?.latestLocation?.updated_at ?: ""))
        } else {
            getString(R.string.locationUnknown)
        }

        requireView().findViewById<TextView>(R.id.lastUpdate).setText(location)

        // The layout must hold a SupportMapFragment with id map, because the cast result is
        // force-unwrapped; getMapAsync then calls onMapReady on this fragment.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)


        val button: Button = requireView().findViewById<Button>(R.id.navigateToBike)
        button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // %s formats each Double with its toString, so latitude 52.1 and longitude 5.1
                // give daddr=52.1,5.1, and a null location gives daddr=0.0,0.0.
                val uri = Uri.parse("http://maps.google.com/maps?daddr=%s,%s".format(
                    Singleton.bike?.latestLocation?.latitude ?: 0.0,
                    Singleton.bike?.latestLocation?.longitude ?: 0.0
                ))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivityForResult(intent, BACK_TO_APP)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request code is checked; resultCode and data are ignored, so any return from
        // that request removes the fragment.
        if (requestCode == BACK_TO_APP) {
            FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
        }
    }
}
