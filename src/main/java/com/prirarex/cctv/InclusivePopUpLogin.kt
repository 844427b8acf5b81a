/*
 * A reusable popUpTo options block that LoginScreen passes when it leaves the login route.
 */
package com.prirarex.cctv

import androidx.navigation.PopUpToBuilder

internal object InclusivePopUpLogin : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        // Inclusive also pops the target entry itself, not only entries above it.
        popUpTo.inclusive = true
    }
}
