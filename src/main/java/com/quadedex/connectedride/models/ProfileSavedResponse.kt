/*
 * Holds one message string, which may be null.
 */
package com.quadedex.connectedride.models

data class ProfileSavedResponse (
        val message: String?
)
