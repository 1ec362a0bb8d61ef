package unnamed

import java.time.LocalDate
import java.time.LocalDateTime

/** The license clock, the known licenses, their upgrades and the registered account. */
class LicenseManager private constructor() {
    /** Tests set a fixed clock here. */
    var clock: LicenseDataSource = SystemClock

    val licenses = Licenses()
    val upgrades = Upgrades()
    val account = Account()

    /** The computer's clock; the license date is today. */
    object SystemClock : LicenseDataSource {
        override fun now(): Long = System.currentTimeMillis()
        override fun licenseDate(): Long = now()
    }

    /** When a license's upgrades end, and whether it covers this build today. */
    inner class Upgrades {
        fun expiry(license: License): LocalDateTime = license.upgradesUntil.plusDays(1).atStartOfDay()

        /** A perpetual license covers the builds made before its upgrades ended; another one lasts until then. */
        fun isCompatible(license: License): Boolean =
            if (license.isPerpetual() == true) !isBuildNewerThanUpgrades(license)
            else DateDiff.toDateTime(clock.now()).isBefore(expiry(license))
    }

    /** The registration method that was stored; an account counts only while its verified key is stored. */
    class Account {
        val type: LicenseSource
            get() = LicenseSource.entries.firstOrNull { it.name == AppSettings.registrationMethod().get() }
                ?.takeIf { it != LicenseSource.ACCOUNT || LicenseStore.getInstance().state.licenseKey() != null } ?: LicenseSource.NONE
    }

    companion object {
        /** The release date of this build. */
        val BUILD_DATE: LocalDate = LocalDate.of(2025, 6, 1)

        private val instance = LicenseManager()

        @JvmStatic
        fun getInstance(): LicenseManager = instance

        @JvmStatic
        fun clock(): LicenseDataSource = instance.clock

        /** True when this build came out after the upgrades of [license] ended. */
        @JvmStatic
        fun isBuildNewerThanUpgrades(license: License): Boolean = BUILD_DATE.isAfter(license.upgradesUntil)
    }
}
