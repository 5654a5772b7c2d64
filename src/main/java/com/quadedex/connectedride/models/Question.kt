/*
 * Pairs a field string with an input string, which Gson maps to the JSON keys field and input.
 */
package com.quadedex.connectedride.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Question(
        @Expose  @SerializedName("field") val field: String,
        @Expose  @SerializedName("input") val input: String
)
