/*
 * Ties a bike to a subscription type for a start-to-end span, with dates kept as strings.
 */
package com.quadedex.connectedride.models

data class Subscription (
    val id: Int,
    val bike_id: Int,
    val subscription_type_id: Int,
    val start_at: String,
    val end_at: String,
    val subscription_type: SubscriptionType,
    var insurance_number: String?
)
