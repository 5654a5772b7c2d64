/*
 * Wraps a single text string in an immutable data class.
 */
package com.quadedex.connectedride.models

data class LongText(val text: String)
