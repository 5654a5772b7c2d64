/*
 * Collects payment account details, two yes/no questions with their follow-up fields, and two
 * acceptance ticks for an all-inclusive subscription on the scanned bike. On submit it checks
 * these in a fixed order, then sends only the account number and holder name to the server through
 * an RxJava call. The question answers are read from the views only after a successful reply, and
 * are passed with the bike and subscription type to the confirmation screen. The two tick flags
 * live in fields; every other value is read from the views when needed, so the view must exist
 * whenever these methods run.
 */
package com.quadedex.connectedride.fragments.scan_bike_flow

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.quadedex.connectedride.R
import com.quadedex.connectedride.extensions.ToastMessageHelpers
import com.quadedex.connectedride.fragments.components.WebViewFragment
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.helpers.SharedPreferencesManagerProvider
import com.quadedex.connectedride.helpers.Singleton
import com.quadedex.connectedride.helpers.SubscriptionType
import com.quadedex.connectedride.interfaces.ActivityActions
import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.InsurerDataForm
import com.quadedex.connectedride.models.Question
import com.quadedex.connectedride.models.UserExtendedResponse
import com.quadedex.connectedride.networking.VyberApiService
import com.quadedex.connectedride.views.QuestionItems

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

/**
 * The bike given here is not used by the form itself; it is passed on unchanged to the
 * confirmation fragment after a successful submit.
 */
class ConnectedRideAllInclusiveFormFragment(val bike: BikeScanResponse) : Fragment(), ActivityActions {

    // Replies that arrive after the view is gone are dropped with their subscriptions.
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear() disposes the current subscriptions but leaves the container usable, so a view
        // created again later can still add new requests to it.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Both flags start false and flip on each tap of their icon; submit needs both to be true.
     */
    private var acceptedOne = false
    private var acceptedTwo = false

    override fun onBackPressed() {
        // Cancel is routed through here as well, so cancel and back both remove this form the same
        // way.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_all_inclusive_form, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the listeners are attached, so the prefilled account fields are already in
        // place when the user starts editing.
        setUI()
        requireView().findViewById<QuestionItems>(R.id.questionOne).setEventListener(object :
            QuestionItems.QuestionItemSelectedListener {
            override fun onItemSelect(selected: String) {
                // Only the two exact answer strings change the follow-up block; any other value
                // leaves its visibility as it was.
                when (selected) {
                    "Ja" -> {
                        requireView().findViewById<ConstraintLayout>(R.id.clQuestion1)
                            .visibility = View.VISIBLE
                    }
                    "Nee" -> {
                        requireView().findViewById<ConstraintLayout>(R.id.clQuestion1)
                            .visibility = View.GONE
                    }
                }
            }
        })

        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
            onBackPressed()
        }

        requireView().findViewById<QuestionItems>(R.id.questionTwo).setEventListener(object :
            QuestionItems.QuestionItemSelectedListener {
            override fun onItemSelect(selected: String) {
                when (selected) {
                    "Ja" -> {
                        requireView().findViewById<ConstraintLayout>(R.id.clQuestion2)
                            .visibility = View.VISIBLE
                    }
                    "Nee" -> {
                        requireView().findViewById<ConstraintLayout>(R.id.clQuestion2)
                            .visibility = View.GONE
                    }
                }
            }
        })

        requireView().findViewById<EditText>(R.id.etSchadesDescription)
            .setOnTouchListener { v, event ->
                if (v!!.id == R.id.etSchadesDescription) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    // Masking drops the pointer-index bits, so the action compares correctly even
                    // when several fingers are down.
                    when (event!!.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                // Returning false lets the text field handle the touch as usual, for focus, cursor
                // and scrolling.
                false
            }

        requireView().findViewById<ImageView>(R.id.ivAcceptOne).setOnClickListener {
            // The icon follows the flag after the flip: the first tap sets true and shows the
            // checked drawable, and a second tap clears both.
            acceptedOne = !acceptedOne
            toggleIcon(it, acceptedOne)
        }
        requireView().findViewById<ImageView>(R.id.ivAcceptTwo).setOnClickListener {
            acceptedTwo = !acceptedTwo
            toggleIcon(it, acceptedTwo)
        }

        // Opens the insurer's terms document in a web view on top of this form, and the entered
        // data stays in place.
        requireView().findViewById<Button>(R.id.btnInsuranceTerms).setOnClickListener {
            FragmentManagerProvider.addFragment(
                activity as AppCompatActivity,
                WebViewFragment("Allianz", "https://api.example/documents/allianz.pdf"),
                true
            )
        }

        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // Only the first failing check raises a toast, so each tap shows one message; with an
            // empty account number and unticked boxes, only the account-number message appears.
            when {
                requireView().findViewById<EditText>(R.id.etIban).text.isEmpty() -> {
                    ToastMessageHelpers.showErrorToast(
                        activity as AppCompatActivity,
                        "Voer een geldig IBAN nummer in"
                    )
                }
                requireView().findViewById<EditText>(R.id.etIbanName).text.isEmpty() -> {
                    ToastMessageHelpers.showErrorToast(
                        activity as AppCompatActivity,
                        "Naan rekeninghouder is niet ingevuld"
                    )
                }
                !acceptedOne || !acceptedTwo -> {
                    ToastMessageHelpers.showErrorToast(
                        activity as AppCompatActivity,
                        "Om het abonnement af te sluiten moeten de voorwaarden geaccepteerd worden"
                    )
                }
                // An empty selected value counts as unanswered, so both questions must have an
                // answer before the conditional checks below run.
                requireView().findViewById<QuestionItems>(R.id.questionOne).selected.isEmpty() || requireView().findViewById<QuestionItems>(R.id.questionTwo).selected.isEmpty()  -> {
                    ToastMessageHelpers.showErrorToast(
                        activity as AppCompatActivity,
                        "Het formulier is nog niet volledig ingevuld."
                    )
                }
                else -> {
                    // conditionele validatie alleen wanneer vraag een met ja is beantwoord
                    if (requireView().findViewById<QuestionItems>(R.id.questionOne).selected == "Ja" && (requireView().findViewById<EditText>(R.id.etAantalIngediendeSchades).text.toString().isEmpty() || requireView().findViewById<EditText>(R.id.etSchadesDescription).text.toString().isEmpty() || requireView().findViewById<EditText>(R.id.etSchadesCost).text.toString().isEmpty())) {
                        // When question one is answered with the yes value, all three damage
                        // fields are required, and any one of them left empty blocks the submit.
                        ToastMessageHelpers.showErrorToast(
                            activity as AppCompatActivity,
                            "U heeft een van de bovenstaande vragen met 'Ja' beantwoord. Om door te kunnen gaan met het afsluiten van Connected Ride® All Inclusive is het invullen van de overige velden verplicht"
                        )
                        // This returns from the click lambda only, so no request is sent and the
                        // button stays enabled for another try.
                        return@setOnClickListener
                    }

                    // conditionele validatie alleen wanneer vraag twee met ja is beantwoord
                    if (requireView().findViewById<QuestionItems>(R.id.questionTwo).selected == "Ja" && requireView().findViewById<EditText>(R.id.etToelichting).text.toString().isEmpty()) {
                        ToastMessageHelpers.showErrorToast(
                            activity as AppCompatActivity,
                            "U heeft een van de bovenstaande vragen met 'Ja' beantwoord. Om door te kunnen gaan met het afsluiten van Connected Ride® All Inclusive is het invullen van de overige velden verplicht"
                        )
                        // The same early return applies when the second question's explanation is
                        // missing.
                        return@setOnClickListener
                    }

                    // The stored token is read from shared preferences under the key held in the
                    // string resource, and the Bearer scheme is added in front of it.
                    val access_token =
                        "Bearer ${SharedPreferencesManagerProvider.readStringFromSharedPreferences(
                            activity as AppCompatActivity,
                            getString(R.string.access_token)
                        )}"

                    // The call runs on the io scheduler and its result comes back on the main
                    // thread, so handleResponse and handleError can touch views. The subscription
                    // is disposed with the view, so no callback fires after the form has gone.
                    val service = VyberApiService.create(activity as AppCompatActivity, false)
                    // The request carries only the account number, holder name and token; the
                    // question answers never leave the device in this call.
                    val observable =
                        service.updateIBAN(
                            requireView().findViewById<EditText>(R.id.etIban).text.toString(),
                            requireView().findViewById<EditText>(R.id.etIbanName).text.toString(),
                            access_token
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    // Submit stays disabled while the request is in flight, so a second tap
                    // starts no second request; either handler enables it again.
                    it.isEnabled = false
                    disposables.add(observable.subscribe(
                        { response -> handleResponse(response) },
                        { error -> handleError(error) }
                    ))
                }
            }
        }
    }

    private fun toggleIcon(view: View, show: Boolean) {
        when (show) {
            true -> {
                // The checked state is shown through the view's background, not its image source.
                view.setBackgroundResource(R.drawable.ic_checked)
            }
            false -> {
                view.setBackgroundResource(R.drawable.ic_unchecked)
            }
        }
    }

    private fun handleResponse(response: UserExtendedResponse) {
        // Submit is enabled again before navigating, so the button works if the user comes back to
        // this form; the response body itself is not used.
        requireView().findViewById<Button>(R.id.btnSubmit).isEnabled = true
        navigateToConfirmationFragment()
    }

    /**
     * The answers are taken from the live views at the moment the server replies. Each label is
     * paired with its input, and pairs with an empty input are dropped. For example, with question
     * one "Nee", the three damage fields are hidden and left out, even if text was typed in them
     * before switching to "Nee"; the same holds for the explanation of question two.
     */
    private fun navigateToConfirmationFragment() {
        val damageAnswered = requireView().findViewById<QuestionItems>(R.id.questionOne).selected == "Ja"
        val explanationAnswered = requireView().findViewById<QuestionItems>(R.id.questionTwo).selected == "Ja"
        // The list order is question one, its three damage fields, question two, then its
        // explanation; for example, yes on question one with all fields filled and no on question
        // two gives five entries.
        val questions = arrayOf(
            Question(requireView().findViewById<TextView>(R.id.tvQuestionOne).text.toString(), requireView().findViewById<QuestionItems>(R.id.questionOne).selected),
            Question(requireView().findViewById<TextView>(R.id.tvLabelIngediendeSchades).text.toString(), if (damageAnswered) requireView().findViewById<EditText>(R.id.etAantalIngediendeSchades).text.toString() else ""),
            Question(requireView().findViewById<TextView>(R.id.tvSchadesDescription).text.toString(), if (damageAnswered) requireView().findViewById<EditText>(R.id.etSchadesDescription).text.toString() else ""),
            Question(requireView().findViewById<TextView>(R.id.tvSchadesCost).text.toString(), if (damageAnswered) requireView().findViewById<EditText>(R.id.etSchadesCost).text.toString() else ""),
            Question(requireView().findViewById<TextView>(R.id.tvQuestionTwo).text.toString(), requireView().findViewById<QuestionItems>(R.id.questionTwo).selected),
            Question(requireView().findViewById<TextView>(R.id.tvToelichting).text.toString(), if (explanationAnswered) requireView().findViewById<EditText>(R.id.etToelichting).text.toString() else "")
        ).toList().filter { it.input.isNotEmpty() }
        // The confirmation fragment receives the filtered answers, the all-inclusive type and the
        // bike from the constructor.
        FragmentManagerProvider.addFragment(
            activity as AppCompatActivity,
            ConnectedRideConfirmationFragment(
                SubscriptionType.ALL_INCLUSIVE,
                InsurerDataForm(questions),
                bike,
            ),
            true
        )
    }

    /**
     * HTTP error statuses ask the user to check the payment details; network failures and other
     * exceptions say that the details were not saved.
     */
    private fun handleError(error: Throwable) {
        // Enabled first so that after either toast the user can simply tap submit again.
        requireView().findViewById<Button>(R.id.btnSubmit).isEnabled = true
        when (error) {
            is HttpException -> {
                ToastMessageHelpers.showErrorToast(
                    activity as AppCompatActivity,
                    "Controleer uw betaalgegevens"
                )
            }
            else -> ToastMessageHelpers.showErrorToast(activity as AppCompatActivity)
        }
    }

    private fun setUI() {
        // Fills the account fields from the cached user; when the user or a field is null, the
        // safe call passes null and the field is left empty.
        requireView().findViewById<EditText>(R.id.etIban).setText(Singleton.user?.iban)
        requireView().findViewById<EditText>(R.id.etIbanName).setText(Singleton.user?.iban_name)
    }
}
