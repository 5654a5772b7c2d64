/*
 * Immutable engine record; unlike BatteryType, capacity is an Int, and timestamps stay plain
 * strings.
 */
package com.quadedex.connectedride.models

data class BikeEngine(
    val id: Int,
    val manufacturer_id: Int,
    val serial_number: String,
    val model: String,
    val capacity: Int,
    val min_voltage: Int,
    val max_voltage: Int,
    val soc_steps: Int,
    val created_at: String,
    val updated_at: String,
)
