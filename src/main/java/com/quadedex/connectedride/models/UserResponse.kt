/*
 * Holds one user record as immutable values, with timestamps and address parts kept as unparsed
 * strings and a nested PivotResponse attached.
 */
package com.quadedex.connectedride.models

/**
 * Every property is non-nullable and named in snake_case, so a name-based mapper has to find a
 * matching key with a value for each one.
 */
data class UserResponse(
    val id:                     Int,
    val first_name:             String,
    val middle_name:            String,
    val last_name:              String,
    val email:                  String,
    val username:               String,
    val phone:                  String,
    val gender:                 String,
    val email_verified_at:      String,
    val street:                 String,
    val number:                 String,
    val zipcode:                String,
    val city:                   String,
    val profile_image_path:     String,
    val country_id:             Int,
    val mobilenumber:           String,
    val phonenumber:            String,
    val updated_at:             String,
    val created_at:             String,
    val pivot:                  PivotResponse
)
