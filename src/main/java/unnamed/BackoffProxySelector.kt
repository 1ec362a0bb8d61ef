package unnamed

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration.Companion.minutes

// Failures are keyed on the proxy's SocketAddress and expire after maxAge milliseconds.
internal class BackoffProxySelector(
    private val delegate: ProxySelector,
    private val clock: LicenseDataSource,
    private val maxAge: Long = DEFAULT_MAX_AGE_MILLIS
) : ProxySelector() {

    companion object {
        private val DEFAULT_MAX_AGE_MILLIS = 10.minutes.inWholeMilliseconds
    }

    private val failures = ConcurrentHashMap<SocketAddress, Long>()

    override fun select(uri: URI?): List<Proxy> {
        val selected = delegate.select(uri)
        // With zero or one proxies there is nothing to reorder.
        if (selected.size < 2) return selected

        // proxies that failed recently are moved to the end
        return selected.sortedBy { isFailed(it) }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        sa?.let {
            // Stale entries are removed only here, when a new failure is recorded.
            evictExpired()
            failures[it] = clock.now()
        }
        delegate.connectFailed(uri, sa, ioe)
    }

    private fun isFailed(proxy: Proxy): Boolean {
        // direct connections and proxies without an address cannot be tracked
        val address = proxy.address() ?: return false
        val failedAt = failures[address] ?: return false
        return !isExpired(failedAt)
    }

    private fun evictExpired() {
        failures.values.removeIf { isExpired(it) }
    }

    /**
     * clock.now() must use the same unit as maxAge. The comparison is >=, so an entry expires
     * exactly maxAge after the failure.
     */
    private fun isExpired(failedAt: Long): Boolean = clock.now() - failedAt >= maxAge
}
