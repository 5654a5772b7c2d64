/*
 * Combines a UserResponse with a reset_password_type string in one immutable value.
 */
package com.quadedex.connectedride.models

data class RegisterNewUserResponse(
        val user: UserResponse,
        val reset_password_type: String
)
