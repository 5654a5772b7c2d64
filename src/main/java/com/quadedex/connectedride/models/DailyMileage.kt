/*
 * Groups a starting mileage, an integer kilometer count and a date into one immutable value.
 */
package com.quadedex.connectedride.models

import java.util.Date

data class DailyMileage (
    val starting_mileage: Double,
    val kilometers: Int,
    val date: Date
)
