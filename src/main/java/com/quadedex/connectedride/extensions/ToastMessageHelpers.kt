/*
 * Shows custom long toasts for errors and successes. Each helper inflates its own layout, writes
 * the message into the view with id message, and shows the toast at the top across the full width.
 * The two helpers differ only in the layout they use and their default Dutch text.
 */
package com.quadedex.connectedride.extensions

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quadedex.connectedride.R

class ToastMessageHelpers {
    companion object {
        fun showErrorToast(activity: AppCompatActivity, message: String = "De gegevens zijn niet opgeslagen") {
            val errorInflater = activity.layoutInflater
            // If the activity has no view with this id, the root is null and the inflated error
            // layout itself is returned, so the message view is looked up inside it.
            val errorLayout: View = errorInflater.inflate(R.layout.error_toast, activity.findViewById<ViewGroup>(R.id.custom_toast_layout),true)

            val errorText: TextView = errorLayout.findViewById(R.id.message)
            errorText.text = message

            with (Toast(activity.applicationContext)) {
                // Pins the toast to the top edge, 16 pixels down, stretched across the screen
                // width.
                setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 16)
                duration = Toast.LENGTH_LONG
                view = errorLayout
                show()
            }
        }

        fun showSuccessToast(activity: AppCompatActivity, message: String = "De gegevens zijn opgeslagen") {
            val successInflater = activity.layoutInflater
            // Builds the success layout the same way as the error toast; the same root lookup
            // applies here.
            val succesLayout: View = successInflater.inflate(R.layout.succes_toast, activity.findViewById<ViewGroup>(R.id.custom_toast_layout),true)

            val successText: TextView = succesLayout.findViewById(R.id.message)
            successText.text = message

            with (Toast(activity.applicationContext)) {
                setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 16)
                duration = Toast.LENGTH_LONG
                view = succesLayout
                show()
            }
        }
    }
}
