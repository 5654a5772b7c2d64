/*
 * Shows a form filled from the logged-in user's profile, lets the user edit their personal and
 * bank details and birth date, and sends them as plain-text multipart parts to the profile save
 * call. onViewCreated fills the fields through setFields, which also sets up the birth-date picker
 * that keeps selectedDate matched to the visible text. The submit click builds the request and
 * subscribes on the io scheduler, and the result arrives on the main thread in handleSavedProfile
 * or handleError. Both handlers remove this fragment, and a successful save also opens
 * FreeConnectedRideFragment for the same bike. Subscriptions are held in disposables, which
 * onDestroyView clears.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.closeKeyboard
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.getHumanReadableDateFormat
import com.quadedex.connectedride.extensions.parseAPIDateTime
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.ProfileSavedResponse
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService
import com.quadedex.connectedride.views.GenderSelectView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.HttpException
import java.util.Calendar
import java.util.Date

/**
 * The scanned bike is taken in the constructor and is only passed on to the next fragment after a
 * successful save.
 */
class SubscriptionPersonalInformationFragment(val bike: BikeScanResponse) : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear rather than dispose keeps the container usable, so subscriptions added after the
        // view is created again are not dropped at once.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Birth date to send. It is null until the profile supplies one or the user picks one. While
     * null, an empty birth-date part is sent.
     */
    private var selectedDate: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscription_personal_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Get the logged in profile and set them
        Singleton.user?.let {
            // setFields looks up views through requireView, so it can only run once the view
            // exists. With no logged-in user the fields stay empty.
            setFields(it)
        }

        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
            onBackPressed()
        }

        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // If the user is NULL return
            val user = Singleton.user ?: return@setOnClickListener

            // The keyboard is closed before the request, so it is not left open over the screen
            // that follows.
            closeKeyboard(activity as AppCompatActivity)
            // The access token is read from shared preferences under the access_token key and sent
            // with a Bearer prefix on this one call.
            val auth = "Bearer " + SharedPreferencesManagerProvider
                .readStringFromSharedPreferences(activity as AppCompatActivity, getString(R.string.access_token))
            val vyberApiService = VyberApiService.create(activity as AppCompatActivity)

            // Map the request parts
            val firstName = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etFirstName).text.toString())
            val middleName = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etMiddleName).text.toString())
            val lastName = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etLastName).text.toString())
            // The email comes from the stored user and has no input field, so this form cannot
            // change it.
            val email = RequestBody.create(MediaType.parse("text/plain"), user.email)
            val phoneNumber = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etPhone).text.toString())
            val address = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etAddress).text.toString())
            val zipCode = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etZipCode).text.toString())
            val city = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etCity).text.toString())
            // The gender is sent as the string form of the view's selectedGender value, whatever
            // that type prints.
            val gender = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<GenderSelectView>(R.id.genderSelect).selectedGender.toString())

            // A picked date is formatted with getHumanReadableDateFormat. With no date, the field
            // is sent as an empty string rather than left out.
            val actualBirthDate = selectedDate?.let { getHumanReadableDateFormat(it) } ?: ""
            val birthDate = RequestBody.create(MediaType.parse("text/plain"), actualBirthDate)

            // Push notifications are always requested ("1") from this form.
            val wantsPushNotifications = RequestBody.create(MediaType.parse("text/plain"), "1")
            val iban = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etIban).text.toString())
            val ibanName = RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.etIbanName).text.toString())

            // Start the api call
            disposables.add(vyberApiService.saveProfile(email, firstName, middleName, lastName, phoneNumber, gender, address, zipCode, city, wantsPushNotifications, birthDate, iban, ibanName, auth)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSavedProfile, this::handleError))
        }
    }

    /**
     * The response body is not read. The form is removed first, and then the next step for the
     * same bike is added.
     */
    private fun handleSavedProfile(response: ProfileSavedResponse) {
        // Replace the fragment
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        FragmentManagerProvider.addFragment(activity as AppCompatActivity, FreeConnectedRideFragment(bike))
    }

    /**
     * The form is removed on failure too, so any entered input is lost and only a toast remains.
     * For an HttpException, the first message parsed from the error body is shown.
     */
    private fun handleError(error: Throwable) {
        // Remove the current fragment
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)

        // An error that is not an HTTP error, such as a network failure, has no errors to parse.
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden")
    }

    private fun setFields(user: UserExtendedResponse) {
        requireView().findViewById<EditText>(R.id.etFirstName).setText(user.first_name)
        requireView().findViewById<EditText>(R.id.etMiddleName).setText(user.middle_name)
        requireView().findViewById<EditText>(R.id.etLastName).setText(user.last_name)
        requireView().findViewById<EditText>(R.id.etPhone).setText(user.phonenumber)
        requireView().findViewById<GenderSelectView>(R.id.genderSelect).setGender(user.gender_id)
        requireView().findViewById<EditText>(R.id.etAddress).setText(user.address)
        requireView().findViewById<EditText>(R.id.etZipCode).setText(user.zipcode)
        requireView().findViewById<EditText>(R.id.etCity).setText(user.city)
        requireView().findViewById<EditText>(R.id.etIban).setText(user.iban)
        requireView().findViewById<EditText>(R.id.etIbanName).setText(user.iban_name)

        setAndHandleBirthDateField(user.birthdate)
    }

    /**
     * Fills the birth-date field from the profile and attaches the picker. The click listener is
     * attached even when the profile has no birth date.
     */
    private fun setAndHandleBirthDateField(birthDate: String?) {
        // Set the date
        if (birthDate != null) {
            selectedDate = parseAPIDateTime(birthDate)
            val calendar = Calendar.getInstance()
            calendar.time = selectedDate
            val year = calendar.get(Calendar.YEAR)
            // Calendar months start at 0, so the shown month gets +1. For example, 5 March 1990
            // has MONTH 2 and is shown as "5-3-1990".
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            requireView().findViewById<EditText>(R.id.etbirthDateSelect).setText("$day-$month-$year")
        }

        // Date picker handler
        requireView().findViewById<EditText>(R.id.etbirthDateSelect).setOnClickListener {
            val calendar = Calendar.getInstance()
            // The picker opens on the stored date, or on today when none is set.
            selectedDate?.let { date -> calendar.time = date }
            val year = calendar.get(Calendar.YEAR)
            // No +1 here, because DatePickerDialog takes and returns 0-based months. Only the text
            // shown in the field adds 1.
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                // Set the text
                requireView().findViewById<EditText>(R.id.etbirthDateSelect).setText("$dayOfMonth-${month + 1}-$year")
                // Set the selected date
                calendar.set(year, month, dayOfMonth)
                // calendar.set changes only the year, month and day, so the time of day from the
                // calendar's earlier value stays in selectedDate.
                selectedDate = calendar.time
            }, year, month, day).show()
        }
    }


    /**
     * Removes this fragment through the provider. The Cancel button also goes through here, so
     * both exits behave the same way.
     */
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
