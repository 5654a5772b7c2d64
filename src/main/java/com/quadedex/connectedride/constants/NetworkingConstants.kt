package com.quadedex.connectedride.constants

/**
 * Paths start with a slash and are meant to be joined to the host; BASE_PATH adds a trailing slash
 * for clients that require one.
 */
object NetworkingConstants {
    /**
     * The base path for images on the API.
     */
    const val BASE_IMAGE_PATH = "https://api.bikeservice.example"

    /**
     * The base path for the api
     */
    const val BASE_PATH = BASE_IMAGE_PATH + "/"

    /**
     * Request headers
     */
    const val AUTHORIZATION_HEADER: String = "Bearer "

    /**
     * Written in full header-line form, name and value in one string, not as a bare value.
     */
    const val ACCEPT_JSON_HEADER: String = "Accept: application/json"


    // Login
    const val LOGIN_PATH = "/api/auth/login"
    const val EMAIL_PARAM = "email"
    const val PASSWORD_PARAM = "password"



    // Register
    const val REGISTER_PATH = "/api/auth/register"
    const val USERNAME_PARAM = "username"
    /**
     * The double-underscore names are the register form fields in snake_case; the
     * single-underscore versions further down are the camelCase profile fields.
     */
    const val FIRST__NAME_PARAM = "first_name"
    const val MIDDLE__NAME_PARAM = "middle_name"
    const val LAST__NAME_PARAM = "last_name"
    const val PASSWORD_CONFIRMATION_PARAM = "password_confirmation"
    const val DEVICE_ID_PARAM = "device_id"
    const val WANTS_PUSH_NOTIFICATIONS_PARAM = "wants_pushnotification"
    const val BIRTH_DATE = "birthdate"
    const val PHONE_NUMBER_PARAM = "phonenumber"
    const val GENDER_PARAM = "gender_id"
    /**
     * Same value as TOKEN_PARAM; the two are kept apart by use, registration notification token
     * versus password reset token.
     */
    const val TOKEN_NOTIFICATION_PARAM = "token"

    // Reset Password
    const val REQUEST_RESET_PASSWORD_PATH = "/api/auth/request-reset-password"
    const val RESET_PASSWORD_PATH = "/api/auth/reset-password"
    const val REPLACE_PASSWORD_PATH = "/api/auth/replace-password"
    const val TOKEN_PARAM = "token"

    // Attach bike
    const val ATTACH_PATH = "/api/bikes/attach"
    const val BIN_PARAM = "bin"

    // Get bike
    const val BIKES_PATH = "/api/bikes"
    /**
     * Braced segments are placeholders to be replaced with ids, and BIKE names the placeholder in
     * this path.
     */
    const val BIKE_PATH = "/api/bikes/{bike}"
    const val BIKE = "bike"

    // Disconnect bike
    const val DISCONNECT_PATH = "/api/bikes/{bike}/disconnect"

    // Disconnect user
    const val DISCONNECT_USER_PATH = "/api/bikes/{bike}/disconnect/{user}"

    // Enable anti theft protection
    const val ENABLE_ANTI_THEFT_PROTECTION_PATH = "/api/bikes/{bike}/enable-anti-theft-protection"

    // Disable anti theft protection
    const val DISABLE_ANTI_THEFT_PROTECTION_PATH = "/api/bikes/{bike}/disable-anti-theft-protection"

    // Reset movement detected
    const val RESET_MOVEMENT_DETECTED_PATH = "/api/bikes/{bike}/reset-movement"

    // Enable Killmode
    const val ENABLE_KILL_MODE_PATH = "/api/bikes/{bike}/enable-kill-mode"

    // Update profile
    const val FIRST_NAME_PARAM = "firstName"
    const val LAST_NAME_PARAM = "lastName"
    const val MIDDLE_NAME_PARAM = "middleName"
    const val IBAN_PARAM = "iban"
    const val IBAN_NAME_PARAM = "ibanName"

    // Invite user
    const val INVITE_USER_EMAIL_PATH = "/api/bikes/{bike}/invite-user"

    // Profile Image path
    const val UPDATE_PROFILE_IMAGE_PATH = "/api/profile/profileImage"

    // Change profile with data
    const val CHANGE_PROFILE_PATH= "/api/profile/store"

    // Request QR code
    const val REQUEST_QR_CODE_PATH = "/api/bikes/qr-code"

    // Connected RIde price
    const val CONNECTED_RIDE_PRICE_PATH = "/api/subscriptions/price/{subscriptionType}"

    /**
     * The price path takes a subscriptionType placeholder, while editing and attaching send the
     * type as subscription_type_id.
     */
    const val CONNECTED_RIDE_SUBSCRIPTION_EDIT_PATH = "/api/subscriptions/edit"
    const val SUBSCRIPTION_TYPE_PARAM = "subscription_type_id"
    const val ADD_SUBSCRIPTION_PATH = "/api/bikes/{bike}/subscription/attach"

    // Update IBAN
    const val UPDATE_IBAN_PATH = "/api/profile/iban"

    // TERMS path
    const val TERMS_AND_CONDITIONS = "/api/document/terms-and-conditions"

    // Warranty path
    const val WARRANTY_PROVISIONS = "/api/document/warranty-provisions"

    // Privacy policy path
    const val PRIVACY_POLICY = "/api/document/privacy-policy"

    // Show profile path
    const val SHOW_PROFILE_PATH = "/api/profile/show"

    // Edit profile path
    const val EDIT_PROFILE_PATH = "/api/profile/edit"
    const val ZIPCODE_PARAM = "zipcode"
    const val TYPE_PARAM = "type"
    const val ADDRESS_PARAM = "address"
    const val CITY_PARAM = "city"
}
