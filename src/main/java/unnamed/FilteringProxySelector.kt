package unnamed

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * A [ProxySelector] that forces a direct connection (no proxying) for targets matching any of the
 * configured no-proxy [rules], and delegates to a wrapped [ProxySelector] otherwise.
 */
internal class FilteringProxySelector(
    private val rules: List<ProxyRule>,
    private val delegate: ProxySelector
) : ProxySelector() {

    override fun select(uri: URI?): List<Proxy> {
        requireNotNull(uri) { "an URI is required" }
        val target = ConnectionTarget.of(uri)
        // A single NO_PROXY entry forces a direct connection; otherwise the delegate's list is
        // returned unchanged.
        return if (rules.any { it.matches(target) }) listOf(Proxy.NO_PROXY)
        else delegate.select(uri)
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        // Failures are always forwarded, even for targets a rule sent direct.
        delegate.connectFailed(uri, sa, ioe)
    }
}
