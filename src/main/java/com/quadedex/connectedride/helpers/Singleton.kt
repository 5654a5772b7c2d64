/*
 * Process-wide mutable holder for the user, the bike list and the selected bike, readable and
 * replaceable from anywhere.
 */
package com.quadedex.connectedride.helpers

import com.quadedex.connectedride.models.BikeScanResponse
import com.quadedex.connectedride.models.UserExtendedResponse

object Singleton
{
    var user: UserExtendedResponse? = null

    var bikes: MutableList<BikeScanResponse> = arrayListOf()

    var bike: BikeScanResponse? = null
}
