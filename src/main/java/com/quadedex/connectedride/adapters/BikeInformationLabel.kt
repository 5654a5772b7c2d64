/*
 * Pairs a label with an optional text that defaults to empty.
 */
package com.quadedex.connectedride.adapters

data class BikeInformationLabel(val label: String, val text: String? = "") {
}
