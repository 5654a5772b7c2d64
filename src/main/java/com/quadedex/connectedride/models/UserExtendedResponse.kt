/*
 * Holds one user's extended profile as plain values, plus a pivot record and a list of scanned
 * bikes; as a data class, its equality, copy and toString come from these fields.
 */
package com.quadedex.connectedride.models

/**
 * Only iban can be reassigned; profile_image_path, iban, birthdate and iban_name may be null, and
 * bikes defaults to a new empty mutable list when omitted.
 */
data class UserExtendedResponse(
    val id: Int,
    val first_name: String,
    val middle_name:String,
    val last_name:String,
    val email: String,
    val username: String,
    val gender:String,
    val gender_id:Int,
    val email_verified_at:String,
    val zipcode:String,
    val city :String,
    val country_id:Int,
    val mobilenumber:String,
    val phonenumber: String,
    val updated_at:String,
    val created_at: String,
    val profile_image_url: String,
    val profile_image_path:String?,
    var iban:String?,
    val address: String,
    val wants_pushnotifications: Boolean,
    val pivot: PivotResponse,
    val bikes: MutableList<BikeScanResponse> = mutableListOf(),
    val birthdate:String?,
    val iban_name: String?
)
