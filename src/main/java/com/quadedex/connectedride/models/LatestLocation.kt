/*
 * Holds a latitude and longitude, each defaulting to zero when not given, plus an updated_at
 * string.
 */
package com.quadedex.connectedride.models

data class LatestLocation(
        val latitude: Double = 0.00,
        val longitude: Double = 0.00,
        val updated_at: String
)
