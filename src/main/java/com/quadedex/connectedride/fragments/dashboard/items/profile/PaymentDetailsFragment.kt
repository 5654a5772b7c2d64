/*
 * Lets the user edit the IBAN and account-holder name, prefilled from userData, and sends them to
 * the API with the stored access token. The request runs on the IO scheduler, and its result
 * reaches handleResponse or handleError on the main thread. On success, Singleton.user is replaced
 * with the returned user and the screen closes; on failure, a toast is shown and the screen stays
 * open. Subscriptions are held in disposables and cleared when the view is destroyed.
 */
package com.quadedex.connectedride.fragments.dashboard.items.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.closeKeyboard
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class PaymentDetailsFragment : Fragment(), ActivityActions {

    /**
     * This is read only once, in onViewCreated, to prefill the fields; it must be set before the
     * view is created, and a null value leaves both fields empty.
     */
    var userData: UserExtendedResponse? = null

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * Clearing rather than disposing keeps the container usable if this fragment instance creates
     * its view again.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val iban = requireView().findViewById<EditText>(R.id.etIban)
        iban.setText(userData?.iban)
        val name = requireView().findViewById<EditText>(R.id.etIbanName)
        name.setText(userData?.iban_name)

        requireView().findViewById<Button>(R.id.savingData).setOnClickListener {
            closeKeyboard(activity as AppCompatActivity)
            // The token is read from shared preferences on each save and sent with a Bearer
            // prefix.
            val token = "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))}"

            val apiService = VyberApiService.create(activity as AppCompatActivity, false)
            // The field text is sent exactly as entered, with no check here; if the server rejects
            // it, an HttpException reaches handleError.
            disposables.add(apiService.updateIBAN(
                    iban.text.toString(),
                    name.text.toString(),
                token
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleResponse, this::handleError))
        }
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener { onBackPressed() }
        requireView().findViewById<TextView>(R.id.tvTopBar).text = "Betaalgegevens"


    }

    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    internal fun handleResponse(response: UserExtendedResponse) {
        // The user returned by the server replaces the shared one, so any screen that reads
        // Singleton.user afterwards sees the new payment details.
        Singleton.user = response
        ToastMessageHelpers.showSuccessToast(activity as AppCompatActivity, "De gegevens zijn opgeslagen")
        // The screen closes only on success, after the toast, using the same path as the back
        // button.
        onBackPressed()
    }

    internal fun handleError(error: Throwable) {
        // HTTP errors ask to check the details; network and other failures say they were not
        // saved. The screen stays open.
        if (error is HttpException) {
            ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, "Controller uw gegevens")
        } else {
            ToastMessageHelpers.showErrorToast(activity as AppCompatActivity)
        }
    }

}
