package com.wisecoders.dbschema.sys.licensing.states

import java.time.LocalDate
import java.time.LocalDateTime
import unnamed.LicenseType

/**
 * The program's license state. [isValid] is true while the paid features may be used: licensed,
 * trial and licensed-floating states.
 */
sealed class BaseLicenseState {
    abstract fun isValid(): Boolean
}

/** The first start: the free edition, with a trial still to be started. */
class CommunityEvaluableState : BaseLicenseState() {
    override fun isValid() = false
    override fun toString() = "Free edition, trial available"
}

/** The free edition, since [start] (for example the end of a trial). */
class CommunityState(private val start: LocalDateTime) : BaseLicenseState() {
    fun startDate(): LocalDateTime = start
    override fun isValid() = false
    override fun toString() = "Free edition"
}

/** A trial of the paid edition until [trialEnd]. */
class TrialState(val trialEnd: LocalDateTime) : BaseLicenseState() {
    fun endDate(): LocalDate = trialEnd.toLocalDate()
    override fun isValid() = true
    override fun toString() = "Trial until ${endDate()}"
}

/** A registered, verified license key. */
class LicensedState(val licenseId: String, private val key: String) : BaseLicenseState() {
    fun licenseKey(): String = key
    override fun isValid() = true
    override fun toString() = "Licensed, license $licenseId"
}

/** A registered license key that is no longer valid. */
class ExpiredState(val licenseId: String, private val key: String) : BaseLicenseState() {
    fun licenseKey(): String = key
    override fun isValid() = false
    override fun toString() = "Expired, license $licenseId"
}

/** A seat taken from a floating license server. */
class LicensedFloatingState(val licenseType: LicenseType, val server: String) : BaseLicenseState() {
    override fun isValid() = true
    override fun toString() = "Floating license from $server"
}

/** A floating license server is registered but no seat is confirmed yet. */
class NoLicenseFloatingState(val server: String) : BaseLicenseState() {
    override fun isValid() = false
    override fun toString() = "Validating floating license at $server"
}
