package com.quadedex.connectedride.fragments.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.LongText
import io.reactivex.disposables.CompositeDisposable

/**
 * InfoViewFragment
 *
 * Displays a long text page with a back button
 *
 */

abstract class InfoViewFragment : Fragment(),  ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    protected val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Actions to perform when the back button is pressed
     */
    override fun onBackPressed() {
        // Removes only this fragment; the third argument is passed as true here, unlike the
        // two-argument call used after a successful invite.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity,this, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The listener is set in onViewCreated because the back button exists only after the
        // layout is inflated.
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Shows the text of the response
     *
     * @param [response] The long text object
     */

    fun handleResponse(response: LongText) {
        // requireView throws if called before onCreateView or after the view is destroyed, so
        // responses must arrive while the view is alive.
        val longText = requireView().findViewById<TextView>(R.id.longText)
        longText.text = response.text
    }

    /**
     * The response when the actions fails
     *
     * @param [error] The error object
     */

    fun handleError(error: Throwable) {
        // Removes whatever fragment is current rather than this one, then reports the error text
        // in a short toast.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        Toast.makeText(context, "Error ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
