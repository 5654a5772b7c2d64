/*
 * Two subscription kinds, each carrying a numeric subscriptionID of 1 or 2.
 */
package com.quadedex.connectedride.helpers

enum class SubscriptionType(val subscriptionID: Int)
{
    BASIC(1),
    ALL_INCLUSIVE(2)
}
