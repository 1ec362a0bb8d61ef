package unnamed

import com.wisecoders.dbschema.sys.licensing.states.BaseLicenseState
import com.wisecoders.dbschema.sys.licensing.states.CommunityState
import com.wisecoders.dbschema.sys.licensing.states.TrialState

/**
 * Decides whether a license state is valid here: only a [CommunityState] qualifies, either through
 * [communityOverride] or while its start date lies within 45 days before the license date.
 * [onTrial] is told whether the checked state is a [TrialState].
 */
class LicenseStateChecker(
    private val licenseDataSource: LicenseDataSource,
    private val communityOverride: () -> Boolean?,
    private val onTrial: (Boolean) -> Unit
) {
    fun isLicenseValid(licenseState: BaseLicenseState): Boolean {
        // A non-null override decides the result for a CommunityState; null falls back to the
        // 45-day check.
        val communityWithinGraceEarly = communityOverride()
        val isValid = when (licenseState) {
            is CommunityState -> communityWithinGraceEarly ?: isCommunityWithinGrace(licenseState)
            else -> false
        }
        // Reported on every check, whether or not the state is valid.
        onTrial(licenseState is TrialState)
        return isValid
    }

    private fun isCommunityWithinGrace(userState: CommunityState): Boolean {
        val communityLicenseDate = DateDiff.toDateTime(licenseDataSource.licenseDate())
        // Example: a license date of day 100 gives day 55; a start on day 55 fails, since isAfter
        // is strict.
        val invalidDate = communityLicenseDate.minusDays(45)
        return userState.startDate().isAfter(invalidDate)
    }

    companion object
}
