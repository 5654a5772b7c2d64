/*
 * Pairs a subscription type's numeric id with its name; Subscription nests one.
 */
package com.quadedex.connectedride.models

data class SubscriptionType (
    val id: Int,
    val name: String
)
