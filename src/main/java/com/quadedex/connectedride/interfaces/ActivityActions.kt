/*
 * Declares a single-method contract; implementers supply their own onBackPressed behaviour.
 */
package com.quadedex.connectedride.interfaces

interface ActivityActions {
    fun onBackPressed()
}
