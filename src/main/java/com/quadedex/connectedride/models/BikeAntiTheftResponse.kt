/*
 * Pairs a results string with an anti-theft flag; both are read-only.
 */
package com.quadedex.connectedride.models

data class BikeAntiTheftResponse(
    val results: String,
    val anti_theft_enabled: Boolean
)
