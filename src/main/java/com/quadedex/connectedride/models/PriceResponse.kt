/*
 * Wraps a single price, held as a Double, in an immutable data class.
 */
package com.quadedex.connectedride.models

data class PriceResponse (
        val price: Double
)
