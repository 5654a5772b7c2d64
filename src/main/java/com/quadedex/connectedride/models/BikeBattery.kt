/*
 * Battery record holding both a nested BatteryType and its battery_type_id.
 */
package com.quadedex.connectedride.models

data class BikeBattery(
    val id: Int,
    val serial_number: String,
    val created_at: String,
    val updated_at: String,
    val battery_type: BatteryType,
    val battery_type_id: Int,
)
