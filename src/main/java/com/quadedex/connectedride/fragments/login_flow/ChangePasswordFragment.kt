package com.quadedex.connectedride.fragments.login_flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.closeKeyboard
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Fragment for entering a new password
 */
class ChangePasswordFragment : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Inflate the layout view
     * @param inflater can be used for inflating items
     * @param container the parent view that this fragments UI will be attached to
     * @param savedInstanceState reference to a Bundle object that is passed into the onCreate method of every Fragment
     * @return View to show when UI will be attached to
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The last argument is false so the layout is only inflated here; the fragment manager
        // attaches the view to the container itself.
        return inflater.inflate(
            R.layout.fragment_password,
            container, false
        )
    }

    /**
     * Initialize fragment view
     * @param view contains references to UI elements, set listeners here
     * @param savedInstanceState reference to a Bundle object that is passed into the onCreate method of every Fragment
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Initialize Button
        val setPasswordBtn = requireView().findViewById<Button>(R.id.setPassword)

        // Set listeners
        setPasswordBtn.setOnClickListener {
            // Close keyboard
            closeKeyboard(activity as AppCompatActivity)

            // Init token
            val token =
                "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                    activity as AppCompatActivity,
                    getString(R.string.access_token)
                )}"

            // Init API service
            val apiService = VyberApiService.create(
                activity as AppCompatActivity,
                false
            )

            // Editable
            val passwordField = requireView().findViewById<EditText>(R.id.password)
            // Both fields are read when the button is tapped, not when the view is created, so the
            // values sent are the ones typed at that moment. They go to the server unchecked, so
            // any mismatch between them can only come back as an error response.
            val repeatPasswordField = requireView().findViewById<EditText>(R.id.repeatPassword)

            // Start Observable
            disposables.add(apiService.replacePassword(
                passwordField.text.toString(),
                repeatPasswordField.text.toString(),
                token
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { response -> handlePasswordChange(response) },
                    { error -> handleError(error) }))
        }

        // The top-left back button and the system back action share the same close path through
        // onBackPressed.
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Handle response when password is changed
     * @param response the server response
     */
    fun handlePasswordChange(response: Any) {
        // Inform user about success
        ToastMessageHelpers.showSuccessToast(
            activity as AppCompatActivity,
            "Wachtwoord is opnieuw ingesteld"
        )

        // Close this fragment
        onBackPressed()
    }

    /**
     * Handle error when something fails
     * @param error Throwable containing error
     */
    fun handleError(error: Throwable) {
        // Inform user with first error; a failure without an HTTP response has none to parse
        ToastMessageHelpers.showErrorToast(
            activity as AppCompatActivity,
            if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden"
        )
    }

    /**
     * Handle back navigation (close fragment)
     */
    override fun onBackPressed() {
        // Both the back button and a successful password change close the fragment here, so a
        // success returns to the same screen as pressing back.
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity, true)
    }
}
