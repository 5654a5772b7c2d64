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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.networking.VyberApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

/**
 * Forgot Password fragment to enter an email for a reset token
 */
class ForgotPasswordFragment : Fragment(), ActivityActions {

    /**
     * Load inflater and return view
     * @param inflater can be used for inflating items
     * @param container the parent view that this fragments UI will be attached to
     * @param savedInstanceState reference to a Bundle object that is passed into the onCreate method of every Fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Return view
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    /**
     * Initialize fragment view
     * @param view contains references to UI elements, set listeners here
     * @param savedInstanceState reference to a Bundle object that is passed into the onCreate method of every Fragment
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set top bar text programmatically
        requireView().findViewById<TextView>(R.id.tvTopBar).text = getString(R.string.setNewPassword)

        // Set back btn listener
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            // The back button does not pop this fragment; it goes through onBackPressed, which
            // opens a new LoginFragment.
            onBackPressed()
        }

        // Init button
        val forgotPasswordBtn = requireView().findViewById<Button>(R.id.forgotPassword)
        // Set listener
        forgotPasswordBtn.setOnClickListener {
            // Close keyboard
            FragmentManagerProvider.hideKeyboard(context as Context, view)

            // Init API service
            val apiService = VyberApiService.create(
                activity as AppCompatActivity
            )
            // Start observable
            apiService.forgotPasswordEmail(requireView().findViewById<EditText>(R.id.etEmail).text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> handleResponse(response) },
                    { error -> handleError(error) }
                )
        }
    }

    /**
     * Remove this fragment and redirect to the token fragment
     * @param response the server response
     */
    private fun handleResponse(response: Response<Any>) {
        // Remove this fragment
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        // Show VerificationFragment for the entered email
        FragmentManagerProvider.replaceFragment(
            activity as AppCompatActivity,
            VerificationFragment(
                false,
                requireView().findViewById<EditText>(R.id.etEmail).text.toString()
            ),
            true
        )
    }

    /**
     * Handle request error
     * @param throwable the error of the request
     */
    private fun handleError(throwable: Throwable) {
        // Remove current fragment
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        // Inform user about the error
        Toast.makeText(context, "Error ${throwable.localizedMessage}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Redirect to LoginFragment
     */
    override fun onBackPressed() {
        // LoginFragment is created fresh and swapped in instead of popping the back stack, so
        // returning to login always starts from a new instance.
        FragmentManagerProvider.replaceFragment(
            activity as AppCompatActivity,
            LoginFragment(),
            true
        )
    }

}
