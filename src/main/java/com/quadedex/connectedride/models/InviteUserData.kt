/*
 * Carries one email string that Gson reads and writes under the JSON key email.
 */
package com.quadedex.connectedride.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InviteUserData (
    @Expose
    @SerializedName("email") val email: String
)
