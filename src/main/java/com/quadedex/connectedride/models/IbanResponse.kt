package com.quadedex.connectedride.models

/**
 * Wraps a single iban string in an immutable data class.
 */
data class IbanResponse(val iban: String)
