/*
 * Links a bike id and a user id with two flags, is_owner and is_invited.
 */
package com.quadedex.connectedride.models

data class PivotResponse (
    val bike_id: Int,
    val user_id: Int,
    val is_owner: Boolean,
    val is_invited: Boolean
)
