/*
 * Shows a two-button popover whose confirm action depends on the tag given at creation. With the
 * switched-off tag it relabels the title, description and confirm button, and confirm opens the
 * phone dialer. With any other tag, confirm sends an enable-kill-mode request; on success it
 * fetches the bike again, stores it in Singleton and restarts the hosting activity. Cancel, close
 * and back each remove the fragment through FragmentManagerProvider. Only the latest request's
 * subscription is kept, and it is disposed in onPause.
 */
package com.quadedex.connectedride.fragments.components

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.StatusResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PopoverViewFragment : Fragment(), ActivityActions {

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
    }

    /**
     * Lazy, so the service is built on first click, when the fragment is attached; the cast throws
     * if the host is not an AppCompatActivity.
     */
    private val vyberApiService by lazy {
        VyberApiService.create(activity as AppCompatActivity)
    }
    /**
     * Holds only the most recent request: handleResponse overwrites it with the bike fetch, so
     * onPause cancels whichever step is running.
     */
    private var disposable: Disposable? = null

    /**
     * With the empty default, the kill-mode branch is taken unless a caller passes the
     * bikeSwitchOff string.
     */
    private var tagResource: String = ""

    companion object {
        /**
         * The tag is held only in a field, not in arguments; the activities restore no fragments,
         * so the system never recreates this one without it.
         */
        fun newInstance(tagResource: String = ""): PopoverViewFragment {
            val fragment = PopoverViewFragment()
            fragment.tagResource = tagResource
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v =  inflater.inflate(R.layout.fragment_popover_two_options, container, false)
        // Compared against the resource text, so a caller must pass
        // getString(R.string.bikeSwitchOff) itself for this branch to run.
        if(tagResource == getString(R.string.bikeSwitchOff)){
            // Bike is switched off: the confirm button dials support instead
            v?.apply {
                findViewById<Button>(R.id.continueAction)?.apply {
                    text = getString(R.string.callVyber)
                }
                findViewById<TextView>(R.id.popoverTitle)?.apply {
                    text = getString(R.string.bikeSwitchOff)
                }
                findViewById<TextView>(R.id.popoverDescription)?.apply {
                    text = getString(R.string.bikeSwitchOffDescription)
                }
                findViewById<Button>(R.id.continueAction)?.apply {
                    setOnClickListener {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31000000000"))
                        startActivity(intent)
                        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this@PopoverViewFragment)
                    }
                }
            }
        }else {
            v?.apply {
                findViewById<Button>(R.id.continueAction)?.apply {
                    setOnClickListener {
                        // The token is read again on every click, so the latest stored value is
                        // used.
                        val bearerToken = "Bearer " + SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))
                        // If Singleton holds no bike, id 0 is sent.
                        val call = vyberApiService.enableKillMode(Singleton.bike?.id ?: 0, bearerToken)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                        // Success goes to handleResponse, which chains the bike refresh; failure
                        // goes to handleError.
                        disposable = call.subscribe(this@PopoverViewFragment::handleResponse, this@PopoverViewFragment::handleError)
                    }
                }
            }
        }
        return v
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // These listeners serve both branches, since both inflate the same layout with cancel and
        // close buttons.
        requireView().findViewById<Button>(R.id.cancelAction).setOnClickListener {
            FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
        }
        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this)
        }
    }

    // Restarts the hosting activity and stores the refreshed bike
    private fun handleBikeRefresh(response: BikeScanResponse) {
        activity?.finish()
        startActivity(activity?.intent)
        Singleton.bike = response
    }

    /**
     * The StatusResponse content is not read: any success triggers the bike refetch.
     */
    internal fun handleResponse(response: StatusResponse) {
                val bearerToken = "Bearer " + SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))
                val call = vyberApiService.bike(Singleton.bike?.id ?: 0, bearerToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                disposable = call.subscribe(this::handleBikeRefresh, this::handleError)
    }

    internal fun handleError(error: Throwable) {
        // Removes whatever fragment is current, not necessarily this one; it is shared by the
        // kill-mode call and the bike fetch.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        Toast.makeText(context, "Error ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
        // After disposal neither handler runs, so pausing mid-request skips the refresh and the
        // error toast.
        disposable?.dispose()
    }


}
