/*
 * Gives the license key for licensed and expired states, and null for any other state.
 */
package unnamed

import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState
import com.wisecoders.dbschema.sys.licensing.states.ExpiredState
import com.wisecoders.dbschema.sys.licensing.states.LicensedState

fun BaseLicenseState.licenseKey(): String? =
    when (this) {
        is LicensedState -> licenseKey()
        is ExpiredState -> licenseKey()
        else -> null
    }
