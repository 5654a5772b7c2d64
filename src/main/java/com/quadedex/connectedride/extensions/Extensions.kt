package com.quadedex.connectedride.extensions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.quadedex.connectedride.models.LaravelErrors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.HttpException

/**
 * Extension function for ViewGroups to inflate views from a resource id.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Parses a date-time string from the API, using only its date part.
 */
fun parseAPIDateTime(apiDate: String): Date {
    // Keeps the first ten characters, the yyyy-MM-dd part, so time and zone are dropped; shorter
    // input throws StringIndexOutOfBoundsException.
    val parsedAPIDateTime = apiDate.substring(0, 10)
    return parseAPIDate(parsedAPIDateTime)
}

/**
 * Parses a yyyy-MM-dd date string from the API.
 */
fun parseAPIDate(apiDate: String): Date {
    val apiFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // May return null or throw ParseException on bad input, despite the non-null return type.
    return apiFormat.parse(apiDate)
}

fun getHumanReadableDateFormat(date: Date): String {
    val humanReadableFormat = SimpleDateFormat("dd-MM-yyyy", Locale.forLanguageTag("nl"))
    return humanReadableFormat.format(date)
}

fun getMonthsAgo(monthsAgo: Int): Date {
    val calendar = Calendar.getInstance()
    // Negated so that a positive count moves back in time; 3 from today gives the same day three
    // months earlier.
    calendar.add(Calendar.MONTH, monthsAgo * -1)
    return calendar.time
}

fun showTimeAgo(date: Date): String {

    val currentTime = Date()
    val currentTimeSeconds = currentTime.time / 1000
    // Both times are cut to whole seconds so the minute and hour math uses integer division, for
    // example 5400 seconds gives 1 hour.
    val lastUpdateTimeSeconds = date.time / 1000

    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.forLanguageTag("nl"))
    val timeFormat = SimpleDateFormat("HH:mm", Locale.forLanguageTag("nl"))

    // If less than 1 hour ago
    return if (lastUpdateTimeSeconds > currentTimeSeconds - 3600) {
        "Laatste update was " + (currentTimeSeconds - lastUpdateTimeSeconds) / 60 + " minuten geleden"
    }

    // If more than 1 hour but less than 1 day ago
    else if (lastUpdateTimeSeconds > currentTimeSeconds - 86400) {
        "Laatste update was " + (currentTimeSeconds - lastUpdateTimeSeconds) / 3600 + " uren geleden"
    }
    else {
        "Laatste update was op " + dateFormat.format(date) + " om " + timeFormat.format(date)
    }
}

/**
 * Closes the keyboard on an AppCompatActivity.
 */
fun closeKeyboard(activity: AppCompatActivity) {
    val imm: InputMethodManager =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view: View? = activity.currentFocus

    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        // A detached view has a null token, so the hide call then has no effect.
        view = View(activity)
    }
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun getFirstError(errors: LaravelErrors): String {
    // Returns the first message of the first field; an empty map or empty list throws.
    return errors.errors.entries.iterator().next().value[0]
}

fun parseErrors(errors: HttpException): LaravelErrors {
    val errorbody = errors.response()?.errorBody()?.string()
    val adapter: TypeAdapter<LaravelErrors> = Gson().getAdapter(LaravelErrors::class.java)
    // A null body from a missing response reaches fromJson, so both cases depend on the Gson
    // adapter.
    return adapter.fromJson(errorbody)
}
