package com.quadedex.connectedride.models

/**
 * Default errors when validations on the server side fail
 */
data class LaravelErrors(
        val message: String,
        val errors: Map<String, Array<String>>
)
