/*
 * Shows a two-option popover that, after a yes/no confirmation dialog, asks the API to disconnect
 * the current bike and then updates the shared bike list. onViewCreated sets the disconnect texts
 * and wires the buttons. Confirming reads the stored access token, builds the service and
 * subscribes on the IO scheduler, with results delivered on the main thread. On success the bike
 * is removed from Singleton.bikes and BikesFragment replaces this screen; on error this fragment
 * is removed and a toast shows the message.
 */
package com.quadedex.connectedride.fragments.components

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.fragments.scan_bike_flow.BikesFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.StatusResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PopoverDisconnectBikeFragment : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear() disposes the pending calls but keeps the container usable, so a recreated view
        // can add new subscriptions.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_popover_two_options, container, false)

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout is a generic two-option popover, so the disconnect-specific texts are set
        // here rather than in XML.
        view.findViewById<Button>(R.id.continueAction).text = getString(R.string.confirmDisconnect)
        view.findViewById<TextView>(R.id.popoverTitle).text = getString(R.string.vyberDisconnect)
        view.findViewById<TextView>(R.id.popoverDescription).text = getString(R.string.disconnectionDescription)

        view.findViewById<Button>(R.id.continueAction).setOnClickListener{

            // context!! throws if the fragment is detached when the button is tapped.
            AlertDialog.Builder(context!!)
                    .setTitle("Loskoppelen bevestigen")
                    .setMessage("Weet u zeker dat u uw Vyber-ID wilt loskoppelen?")
                    .setPositiveButton("Ja",
                            DialogInterface.OnClickListener {dialog, id ->
                                val accessToken = "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))}"
                                val vyberApiService = VyberApiService.create(activity as AppCompatActivity, false)

                                // With no current bike, id 0 is sent.
                                disposables.add(vyberApiService.disconnect(Singleton.bike?.id ?: 0,accessToken )
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(this::handleResponse, this::handleError))
                            })
                    .setNegativeButton("Nee", null)
                    .show()
        }

        // Cancel, the backdrop container and the close icon all dismiss the popover the same way.
        view.findViewById<Button>(R.id.cancelAction).setOnClickListener {
            onBackPressed()
        }
        view.findViewById<ConstraintLayout>(R.id.clContainer).setOnClickListener {
            onBackPressed()
        }
        view.findViewById<ImageButton>(R.id.close).setOnClickListener {
            onBackPressed()
        }
    }
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    private  fun handleResponse(response: StatusResponse) {
        val bikes = mutableListOf<BikeScanResponse>()
        Singleton.bikes.forEach {
            // Keeps every bike except the disconnected one, e.g. ids [3, 5] with current bike 5
            // leave [3]; with no current bike all are kept.
            if (Singleton.bike == null || (it.id != Singleton.bike!!.id)) {
                bikes.add(it)
            }
        }
        Singleton.bikes = bikes.toMutableList()
        FragmentManagerProvider.replaceFragment(activity as AppCompatActivity, BikesFragment(), true)
    }

    private fun handleError(error: Throwable) {
        // This runs after an error, so the popover is closed but the bike list is left unchanged.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        Toast.makeText(context, "Error ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
