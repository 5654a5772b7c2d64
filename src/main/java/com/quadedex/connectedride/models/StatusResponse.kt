/*
 * Holds a single results string, with no fixed set of values.
 */
package com.quadedex.connectedride.models

data class StatusResponse (
    val results: String
)
