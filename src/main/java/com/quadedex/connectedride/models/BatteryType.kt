/*
 * Immutable battery model description; data-class equality and hashing compare every listed
 * property.
 */
package com.quadedex.connectedride.models

data class BatteryType(
    val id: Int,
    val manufacturer_id: Int,
    val model: String,
    val capacity: Double,
    val min_voltage: Int,
    val max_voltage: Int,
    val soc_steps: Int,
    val wattage: Int,
    val cell_type: String
)
