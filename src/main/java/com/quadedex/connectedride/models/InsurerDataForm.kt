/*
 * Maps the JSON key insurerDataForm, through Gson annotations, onto a list of Question field and
 * input pairs.
 */
package com.quadedex.connectedride.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InsurerDataForm(
        @Expose @SerializedName("insurerDataForm") val array: List<Question>
)
