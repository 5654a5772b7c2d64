/*
 * Describes one bike as a single record: its own ids, bin and timestamps, plus nested engine,
 * model, manufacturer, batteries, users, subscription and latest location.
 */
package com.quadedex.connectedride.models

/**
 * Only anti_theft_enabled, currentSubscription and users are var, so only they can change after
 * construction. dailyMileages and can_upgrade default to empty lists when not passed. Mileage and
 * battery percentage are held as strings.
 */
data class BikeScanResponse(
    val id: Int,
    val battery_id: Int,
    val engine_id: Int,
    val model_id: Int,
    val manufacturer_id: Int,
    val lora_id: Int,
    val bin: String,
    val created_at: String,
    val updated_at: String,
    val engine: BikeEngine,
    val batteries: List<BikeBattery>?,
    val model: BikeModel,
    val manufacturer: BikeManufacturer,
    val mileage: String,
    val is_killed: Boolean,
    var anti_theft_enabled: Boolean,
    val movement_detected: Boolean,
    var currentSubscription: Subscription?,
    var users: List<UserExtendedResponse>?,
    val maintenance_threshold: MaintenanceThresholdData?,
    val battery_percentage: String,
    val latestLocation: LatestLocation,
    val sold_at: String?,
    val dailyMileages: List<DailyMileage> = emptyList(),
    val can_upgrade: List<Int> = emptyList(),
    val insurance_number: String?
)
