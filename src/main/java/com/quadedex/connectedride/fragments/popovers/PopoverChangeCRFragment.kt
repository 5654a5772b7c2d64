/*
 * Shows a popover for one scanned bike where the user picks one of two toggle options and sends it
 * to the API as a subscription edit. On continue, the toggle is read and mapped to an action word,
 * which is posted with the stored access token and the bike's id. The reply then drives a toast
 * and fragment removal.
 */
package com.quadedex.connectedride.fragments.popovers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.StatusResponse
import com.quadedex.connectedride.networking.VyberApiService
import com.quadedex.connectedride.views.OptionToggle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

class PopoverChangeCRFragment(private val bike: BikeScanResponse) : Fragment(), ActivityActions {


    //region Override Functions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_popover_change_cr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Close goes through onBackPressed, the same removal path used after a successful request.
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            onBackPressed()
        }
        // The toggle gets its labels and default here, before any continue click can read it.
        setOptionToggle()
        requireView().findViewById<Button>(R.id.continueAction).setOnClickListener {
            val selectedOption = requireView().findViewById<OptionToggle>(R.id.optionToggle).selected
            // The stored access token is read again on every click and prefixed with the Bearer
            // scheme.
            val token = "Bearer " +
                    SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                        activity as AppCompatActivity,
                        getString(R.string.access_token)
                    )

            // As a when expression over the enum it must be exhaustive, so any new toggle value
            // fails to compile until mapped here; ONE sends "change" and TWO sends "cancel".
            var action: String = when (selectedOption) {
                OptionToggle.DefaultSelected.ONE -> "change"
                OptionToggle.DefaultSelected.TWO -> "cancel"
            }

            // The action word travels as a text/plain body, and the reply is observed on the main
            // thread so the handlers can show toasts and change fragments.
            VyberApiService.create(activity as AppCompatActivity,true)
                .editSubscription(token, RequestBody.create(MediaType.parse("text/plain"), action), bike.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        handleSubscriptionEditResponse(response)
                    },
                    { error ->
                        handleSubscriptionEditError(error)
                    }
                )

        }

    }

    override fun onBackPressed() {
        // Removes this specific instance, unlike deleteCurrentFragment in the handlers, which
        // removes whatever fragment is current.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity,this, true)
    }

    //endregion

    //region Private Functions

    private fun setOptionToggle() {
        requireView().findViewById<OptionToggle>(R.id.optionToggle)
            .setEventListener(object : OptionToggle.OptionToggleSelectedListener {
                override fun onItemSelect(selected: String) {
                    // The selection is read when the continue button is pressed
                }
            })

        // The first label belongs to option ONE and the second to TWO, which decides the action
        // word that is sent.
        requireView().findViewById<OptionToggle>(R.id.optionToggle).setLabels("Wijzigen", "Opzeggen")
        // With ONE preselected, pressing continue without touching the toggle sends "change".
        requireView().findViewById<OptionToggle>(R.id.optionToggle).setDefaultSelected(OptionToggle.DefaultSelected.ONE)
    }

    //endregion

    //region Response Handlers

    private fun handleSubscriptionEditResponse(response: StatusResponse) {
        // On success the current fragment is removed first, and then onBackPressed removes this
        // instance as well.
        ToastMessageHelpers.showSuccessToast(activity as AppCompatActivity, "Uw verzoek is verstuurd")
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        onBackPressed()
    }

    /**
     * On failure the current fragment is removed and a message is shown.
     */
    private fun handleSubscriptionEditError(error: Throwable) {
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, "Er is een fout opgetreden")
    }

    //endregion
}
