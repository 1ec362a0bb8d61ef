/*
 * Runs a one-time startup handshake around StartScreen's latch. notifyRunningInstance schedules
 * the latch release once the license is active and the latch is still closed, clearing the pending
 * flag first so later calls do nothing. waitForStartup blocks its caller for at most nine seconds
 * waiting for that release.
 */
package unnamed

import java.util.concurrent.TimeUnit

object StartupGate {
    /**
     * Once the license is active, schedules the release of the startup latch (only the first time).
     */
    @JvmStatic
    fun notifyRunningInstance() {
        val validLicense = LicenseStore.getInstance().isLicenseActive
        var notify = false
        if (StartScreen.isStartupPending()) {
            if (validLicense)
                notify = StartScreen.getStartupLatch().count == 1L
            else
                notify = false
        }
        if (notify) {
            StartScreen.setStartupPending(false)
            try {
                StartupNotifier.getInstance().runOnStartup { releaseStartupLatch() }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    @JvmStatic
    fun waitForStartup() {
        try {
            StartScreen.getStartupLatch().await(9, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
        }
    }

    private fun releaseStartupLatch() {
        StartScreen.getStartupLatch().countDown()
    }
}
