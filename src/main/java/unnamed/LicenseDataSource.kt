package unnamed

/**
 * The license clock: the current time and the license date, in epoch milliseconds.
 */
interface LicenseDataSource {
    fun now(): Long

    fun current(): Long = now()

    fun licenseDate(): Long
}
