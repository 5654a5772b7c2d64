/*
 * Minimal manufacturer record; data-class equality compares id, name and both timestamps.
 */
package com.quadedex.connectedride.models

data class BikeManufacturer (
    val id: Int,
    val name: String,
    val created_at: String,
    val updated_at: String,
)
