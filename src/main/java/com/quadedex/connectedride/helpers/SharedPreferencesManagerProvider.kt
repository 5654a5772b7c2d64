/*
 * Reads, writes and removes string values in one private preferences file, whose name comes from
 * R.string.preference_file_key. All four methods open that same file, so a value written here is
 * returned by either reader. Writes and removals use apply, which updates memory at once and saves
 * to disk in the background.
 */
package com.quadedex.connectedride.helpers

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quadedex.connectedride.R

class SharedPreferencesManagerProvider
{
    companion object
    {
        fun readStringFromSharedPreferencesNullable(activity: AppCompatActivity, key: String): String?
        {
            val sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
                )

            // A missing key returns null here, unlike readStringFromSharedPreferences.
            return sharedPref?.getString(key, null)
        }

        // A missing key or a null activity gives an empty string.
        fun readStringFromSharedPreferences(activity: AppCompatActivity?, key: String): String
        {
            val sharedPref = activity?.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
                )

            return sharedPref?.getString(key, "") ?: ""
        }
        fun writeStringIntoSharedPreferences(activity: AppCompatActivity, key: String, value: String)
        {
            val sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
                )

            if (sharedPref != null)
            {
                with(sharedPref.edit())
                {
                    putString(key, value)

                    // apply reports no failure. The new value can be read straight away, even
                    // before it is saved to disk.
                    apply()
                }
            }
        }

        fun removeStringFromSharedPreferences(activity: AppCompatActivity, key: String)
        {
            val editor = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
                ).edit()

            // Removing a key that is not present changes nothing.
            editor.remove(key)

            editor.apply()
        }
    }
}
