/*
 * Pairs an integer distance with a date that is kept as a plain string.
 */
package com.quadedex.connectedride.models

data class MaintenanceThresholdData(
    val distance: Int,
    val date: String
)
