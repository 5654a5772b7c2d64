/*
 * Carries a sign-in result: user details, access token with type and expiry, and bikes.
 */
package com.quadedex.connectedride.models

data class SigninUserResponse (
    val user: UserExtendedResponse,
    val access_token: String,
    val token_type: String,
    val expires_at: String,
    val bikes: List<BikeScanResponse>
)
