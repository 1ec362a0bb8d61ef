/*
 * Every license type except FREE counts as paid, and isPaid is an alias for it.
 */
package unnamed

fun License.isPaidLicense() = type() != LicenseType2.FREE

fun License.isPaid() = isPaidLicense()
