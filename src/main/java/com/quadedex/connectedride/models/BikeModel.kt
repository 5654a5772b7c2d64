/*
 * Holds one bike model's ids, name and image URL, with its default subscription duration and type
 * allowed to be null.
 */
package com.quadedex.connectedride.models

data class BikeModel(
    val id: Int,
    val frame_id: Int,
    val default_manufacturer_id: Int,
    val default_engine_id: Int,
    val default_subscription_duration_years: Int?,
    val name : String,
    val image_url : String,
    val default_subscription_type: SubscriptionType?
)
