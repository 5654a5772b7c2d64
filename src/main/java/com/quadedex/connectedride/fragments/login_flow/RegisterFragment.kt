/*
 * Collects the first, middle and last name and the email from the form, and sends them to the
 * registration call on an IO thread; the reply is handled on the main thread. On success it calls
 * deleteCurrentFragment and replaces the screen with VerificationFragment in new-user mode,
 * passing the email from the response. On failure it also calls deleteCurrentFragment, and only
 * HTTP errors show a toast, carrying the first parsed error. Back, from the top bar button or the
 * activity, replaces this screen with StartFragment.
 */
package com.quadedex.connectedride.fragments.login_flow

import android.content.Context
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
import com.quadedex.connectedride.extensions.ToastMessageHelpers.Companion.showErrorToast
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.deleteCurrentFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.hideKeyboard
import com.quadedex.connectedride.helpers.FragmentManagerProvider.Companion.replaceFragment
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.RegisterNewUserResponse
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class RegisterFragment : Fragment(), ActivityActions {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTopBar).text = getString(R.string.newVyberID)
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        requireView().findViewById<Button>(R.id.registerUser).setOnClickListener {
            // The fields are read when the button is tapped, so each tap sends the current text;
            // empty fields go out as empty strings with no local check.
            hideKeyboard(context as Context, view)
            val apiService = VyberApiService.create(activity as AppCompatActivity)
            val firstName = requireView().findViewById<EditText>(R.id.etFirstName).text.toString()
            val middleName = requireView().findViewById<EditText>(R.id.etMiddleName).text.toString()
            val lastName = requireView().findViewById<EditText>(R.id.etLastName).text.toString()
            val email = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
            // The request runs on the IO scheduler, and both callbacks run on the main thread,
            // where the fragment transactions and the toast are made.
            apiService
                .registerEmail(firstName, middleName, lastName, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleResponse, this::handleError)
        }
    }

    /**
     * The email passed on is the one in the server reply, not the text typed into etEmail.
     */
    private fun handleResponse(registerNewUserResponse: RegisterNewUserResponse) {
        deleteCurrentFragment(activity as AppCompatActivity)
        replaceFragment(
            activity as AppCompatActivity,
            VerificationFragment(true, registerNewUserResponse.user.email)
        )
    }

    private fun handleError(t: Throwable) {
        deleteCurrentFragment(activity as AppCompatActivity)
        // Only HTTP errors carry an error body that can be parsed
        if (t !is HttpException) return
        // parseErrors reads the HTTP error, and getFirstError reduces the result to the single
        // message that is shown.
        val errors = parseErrors(t)
        showErrorToast(activity as AppCompatActivity, getFirstError(errors))
    }

    /**
     * This is reached both from ivBack and through ActivityActions.
     */
    override fun onBackPressed() {
        replaceFragment(activity as AppCompatActivity, StartFragment(), true)
    }
}
