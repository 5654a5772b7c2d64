/*
 * Carries one string that Gson reads and writes under the JSON key base64.
 */
package com.quadedex.connectedride.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ProfileImageData(
        @Expose @SerializedName("base64") val base64: String
)
