/*
 * Shows and saves the signed-in user's profile: the form is filled from the userData passed to the
 * constructor, and the birth date the user picks is kept in selectedDate. Choosing a gallery photo
 * scales, JPEG-compresses and Base64-encodes it, then uploads it at once. The save button sends
 * every form field as a text/plain request part, with a bearer token read from shared preferences.
 * Both requests run on the io scheduler and report back on the main thread. Their subscriptions
 * sit in disposables, which is cleared when the view is destroyed, and the success and error
 * handlers show toasts and remove fragments through FragmentManagerProvider.
 */
package com.quadedex.connectedride.fragments.dashboard.items.profile

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.closeKeyboard
import com.quadedex.connectedride.extensions.getFirstError
import com.quadedex.connectedride.extensions.getHumanReadableDateFormat
import com.quadedex.connectedride.extensions.parseAPIDateTime
import com.quadedex.connectedride.extensions.parseErrors
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.fragments.login_flow.ChangePasswordFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.ImageHelpers
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.ProfileImageData
import com.quadedex.connectedride.models.ProfileSavedResponse
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService
import com.quadedex.connectedride.views.BasicArrowItem
import com.quadedex.connectedride.views.GenderSelectView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.HttpException

/**
 * Every field and the photo are seeded from userData in onViewCreated; nothing in this class
 * updates userData after a save succeeds.
 */
class EditProfileFragment (var userData: UserExtendedResponse): Fragment(), ActivityActions  {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    /**
     * clear() disposes the pending requests but leaves the composite usable, so a later view for
     * the same fragment instance can still add subscriptions; dispose() would instead cancel
     * anything added afterwards straight away.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
    /**
     * GALLERY_PICTURE is the request code that onActivityResult matches. RESULT_NO_IMAGE_SELECTED
     * is 0, the same value as Activity.RESULT_CANCELED, so a pick the user backs out of is
     * skipped.
     */
    companion object {
        const val GALLERY_PICTURE = 1
        const val RESULT_NO_IMAGE_SELECTED = 0
    }
    /**
     * Stays null until a stored birthdate is parsed or the user picks one; while it is null, the
     * save sends an empty birth date part.
     */
    var selectedDate: Date? = null

    /**
     * Also run by the back button in the top bar, wired in onViewCreated.
     */
    override fun onBackPressed() {
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    /**
     * The picked image's Uri comes back through onActivityResult under GALLERY_PICTURE.
     */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, GALLERY_PICTURE)
    }

    /**
     * Shows the date as day-month-year without zero padding, so 5 March 1990 appears as
     * "5-3-1990".
     */
    private fun setAndHandleBirthDateField() {
        if (this.userData.birthdate != null) {
            selectedDate = parseAPIDateTime(this.userData.birthdate!!)
            val calendar = Calendar.getInstance()
            calendar.time = selectedDate!!
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH counts from zero, so one is added for display only.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DATE)
            requireView().findViewById<EditText>(R.id.etbirthDateSelect).setText(
                "$day-$month-$year")
        }

        // The dialog opens on selectedDate if one exists, otherwise on today.
        requireView().findViewById<EditText>(R.id.etbirthDateSelect).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val calendar = Calendar.getInstance()
                if (selectedDate != null) {
                    calendar.time = selectedDate!!
                }
                val year = calendar.get(Calendar.YEAR)
                // The month stays zero-based here because DatePickerDialog expects it that way.
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                val listener = object: DatePickerDialog.OnDateSetListener {
                    // The picker also returns a zero-based month: the text adds one, while
                    // calendar.set uses the value as is. set(year, month, day) changes only the
                    // date fields, so selectedDate keeps the time of day of the calendar it came
                    // from.
                    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        requireView().findViewById<EditText>(R.id.etbirthDateSelect).setText(
                            "$dayOfMonth-${month+1}-$year")
                        calendar.set(year, month, dayOfMonth)
                        selectedDate = calendar.time
                    }

                }

                // Requires the fragment to be attached, since context is force-unwrapped.
                DatePickerDialog(context!!, listener, year, month, day).show()
            }
        })
    }

    /**
     * Runs after onCreateView has inflated the layout, which is what lets every requireView() call
     * below find its views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setAndHandleBirthDateField()

        // The caption and the photo itself both open the gallery.
        requireView().findViewById<TextView>(R.id.tvChangeProfilePicture).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                openGallery()
            }
        })

        requireView().findViewById<ImageView>(R.id.profileImage).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                openGallery()
            }
        })

        requireView().findViewById<EditText>(R.id.firstName).setText(this.userData.first_name)
        requireView().findViewById<EditText>(R.id.middleName).setText(this.userData.middle_name)
        requireView().findViewById<EditText>(R.id.lastName).setText(this.userData.last_name)

        requireView().findViewById<EditText>(R.id.emailOrUsernameField).setText(this.userData.email)
        requireView().findViewById<EditText>(R.id.telephoneNumberField).setText(this.userData.phonenumber)
        requireView().findViewById<EditText>(R.id.addressField).setText(this.userData.address)
        requireView().findViewById<EditText>(R.id.postcodeField).setText(this.userData.zipcode)
        requireView().findViewById<EditText>(R.id.cityField).setText(this.userData.city)
        // gender_id goes into the selector; on save, the selector's selectedGender is sent back as
        // its string form.
        requireView().findViewById<GenderSelectView>(R.id.genderSelect).setGender(this.userData.gender_id)
        // The switch is sent back on save as "1" when checked and "0" otherwise.
        requireView().findViewById<Switch>(R.id.swPushNotifications).isChecked = this.userData.wants_pushnotifications

        requireView().findViewById<TextView>(R.id.tvTopBar).text = "Algemene gegevens"

        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        requireView().findViewById<BasicArrowItem>(R.id.changePassword).setLabel(
            getString(R.string.passwordChange))
        requireView().findViewById<BasicArrowItem>(R.id.changePassword).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Puts the password screen on top of this one; this fragment is not removed.
                FragmentManagerProvider.addFragment(
                    activity as AppCompatActivity,
                    ChangePasswordFragment(),
                    true
                )
            }
        })

        // The path is appended to a fixed host and the image is cropped to 300x300. With no stored
        // path, the layout's own image stays in place.
        if (this.userData.profile_image_path != null) {
            Picasso.get().load("https://api.profile-host.example${this.userData.profile_image_path!!}")
                .resize(300, 300)
                .centerCrop()
                .into(requireView().findViewById<ImageView>(R.id.profileImage))
        }

        // On tap, a fresh snapshot of every field is sent, so edits made since the screen opened
        // are all included.
        requireView().findViewById<Button>(R.id.savingData).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                closeKeyboard(activity as AppCompatActivity)
                // The token is read under the key named by R.string.access_token and sent as
                // "Bearer <token>".
                val bearer = "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                    activity as AppCompatActivity,
                    getString(R.string.access_token))}"
                val service = VyberApiService.create(activity as AppCompatActivity)
                // The parts are positional, so their order has to match saveProfile's parameters:
                // email, first, middle and last name, phone, gender, address, postcode, city, push
                // flag and birth date, then two empty strings. The birth date is formatted by
                // getHumanReadableDateFormat, or sent empty when none was chosen.
                disposables.add(service.saveProfile(
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.emailOrUsernameField).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.firstName).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.middleName).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.lastName).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.telephoneNumberField).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<GenderSelectView>(R.id.genderSelect).selectedGender.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.addressField).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.postcodeField).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), requireView().findViewById<EditText>(R.id.cityField).text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), if (requireView().findViewById<Switch>(R.id.swPushNotifications).isChecked()) "1" else "0"),
                    RequestBody.create(MediaType.parse("text/plain"), if (selectedDate != null) getHumanReadableDateFormat(selectedDate!!) else ""),
                    RequestBody.create(MediaType.parse("text/plain"), ""),
                    RequestBody.create(MediaType.parse("text/plain"), ""),
                    bearer)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        this@EditProfileFragment::handleSavedProfile,
                        this@EditProfileFragment::handleError
                    ))
            }

        })
    }

    /**
     * Only results for GALLERY_PICTURE are handled; any other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GALLERY_PICTURE) {
            // Any result code other than 0 goes ahead and assumes the Intent carries an image Uri,
            // which is force-unwrapped.
            if (resultCode != RESULT_NO_IMAGE_SELECTED) {
                // The result is scaled to the same 300 size as the photo shown from the server.
                val resizedBitmap = ImageHelpers.scaleDown(context!!, data!!.data!!, 300F, true)
                val base64Image = encodeImage(resizedBitmap)
                val bearer = "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                    activity as AppCompatActivity,
                    getString(R.string.access_token))}"
                // The preview changes right away, before the upload is confirmed, and handleError
                // does not put the old image back.
                requireView().findViewById<ImageView>(R.id.profileImage).setImageBitmap(resizedBitmap)
                // The body is a ProfileImageData that wraps the Base64 string; failures go to the
                // same handleError as profile saves.
                disposables.add(VyberApiService.create(activity as AppCompatActivity, false)
                    .updateProfileImage(
                        ProfileImageData(
                            base64Image
                        ),
                        bearer
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        this@EditProfileFragment::handleSavedImage,
                        this@EditProfileFragment::handleError
                    ))
            }
        }
    }

    /**
     * The returned user is not used; the only effect is the success toast.
     */
    private fun handleSavedImage(response: UserExtendedResponse) {
        ToastMessageHelpers.showSuccessToast(
            activity as AppCompatActivity,
            "Foto is bijgewerkt")
    }

    /**
     * Quality 100 keeps the JPEG at its highest quality setting. Base64.DEFAULT breaks the output
     * into lines, so the string contains newlines.
     */
    private fun encodeImage(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * On success, deleteCurrentFragment is called first and then this fragment itself is removed,
     * which returns the user to the previous screen.
     */
    fun handleSavedProfile(response: ProfileSavedResponse) {
        ToastMessageHelpers.showSuccessToast(
            activity as AppCompatActivity,
            "Uw gegevens zijn bijgewerkt")
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    /**
     * Calls deleteCurrentFragment as the success path does, but leaves this fragment open, so the
     * entered values stay for a retry.
     */
    fun handleError(error: Throwable) {
        FragmentManagerProvider.deleteCurrentFragment(activity as AppCompatActivity)
        // Any other Throwable than an HttpException, such as a network error, has no errors to
        // parse.
        ToastMessageHelpers.showErrorToast(activity as AppCompatActivity, if (error is HttpException) getFirstError(parseErrors(error)) else "Er is een fout opgetreden")
    }
}
