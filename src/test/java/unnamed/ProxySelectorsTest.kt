/*
 * Tests the proxy selector wrappers and their setup from preferences. Each wrapper is built around
 * a stub selector that returns a fixed list or throws. Backoff gets a clock the test moves by
 * hand, filtering gets parsed no-proxy rules, and lazy counts how often its factory runs. The
 * settings test puts the type back to NONE and installs again.
 */
package unnamed

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProxySelectorsTest {
    /**
     * The two proxies differ only by port; unresolved addresses avoid any name lookup.
     */
    private val p1 = proxy(3128)
    private val p2 = proxy(3129)
    private val uri = URI("https://example.com/x")

    private fun proxy(port: Int) = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port))

    /**
     * With fail set, select throws, so a wrapper must cope with a delegate that fails; failure
     * reports are ignored.
     */
    private fun selector(vararg list: Proxy, fail: Boolean = false) = object : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> = if (fail) throw IllegalStateException("down") else list.toList()
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }

    @Test
    fun backoffMovesFailedProxyLastUntilItExpires() {
        // A failure at time 0 moves p1 behind p2; at time 100, equal to maxAge, the entry has
        // expired and the order is back.
        var time = 0L
        val clock = object : LicenseDataSource {
            override fun now() = time
            override fun licenseDate() = 0L
        }
        val backoff = BackoffProxySelector(selector(p1, p2), clock, maxAge = 100)
        backoff.connectFailed(uri, p1.address(), IOException())
        assertEquals(listOf(p2, p1), backoff.select(uri))
        time = 100
        assertEquals(listOf(p1, p2), backoff.select(uri))
    }

    @Test
    fun fallbackUsesProxyOrRefuses() {
        // If the delegate throws, ofProxy falls back to the given proxy, and ofRefusing throws
        // ProxyLookupException instead.
        assertEquals(listOf(p1), FallbackProxySelector.ofProxy(selector(fail = true), p1).select(uri))
        assertThrows<ProxyLookupException> { FallbackProxySelector.ofRefusing(selector(fail = true), "settings").select(uri) }
    }

    @Test
    fun filteringSendsNoProxyTargetsDirect() {
        // The rules are separated by commas, semicolons and spaces; hosts match without case,
        // .corp.test covers the domain and its subdomains but not notcorp.test, [::1] matches the
        // long IPv6 form, and *:8443 matches any host on that port.
        val filtering = FilteringProxySelector(ProxyRule.parseList("localhost, .corp.test;10.0.0.1 [::1] *:8443"), selector(p1))
        for (direct in listOf("http://LOCALHOST/", "http://db.corp.test/", "http://corp.test/", "http://10.0.0.1:81/",
            "http://[0:0:0:0:0:0:0:1]/", "http://example.com:8443/")) {
            assertEquals(listOf(Proxy.NO_PROXY), filtering.select(URI(direct)), direct)
        }
        for (proxied in listOf("http://example.com/", "http://notcorp.test/", "http://10.0.0.2/")) {
            assertEquals(listOf(p1), filtering.select(URI(proxied)), proxied)
        }
    }

    @Test
    fun lazyCreatesDelegateOnFirstSelectOnly() {
        var created = 0
        // connectFailed before any select creates nothing, and two selects create the delegate
        // once.
        val lazy = LazyProxySelector { created++; selector(p1) }
        lazy.connectFailed(uri, p1.address(), IOException())
        assertEquals(0, created)
        lazy.select(uri)
        assertEquals(listOf(p1), lazy.select(uri))
        assertEquals(1, created)
    }

    @Test
    fun settingsInstallTheSelector() {
        val prefs = PreferenceStore.getInstance()
        // These settings should send example.com through p1 and localhost direct; finally sets
        // NONE and reinstalls, after which every request goes direct.
        prefs.set(ProxySettings.TYPE, "HTTP")
        prefs.set(ProxySettings.HOST, "127.0.0.1")
        prefs.set(ProxySettings.PORT, "3128")
        prefs.set(ProxySettings.NO_PROXY, "localhost")
        try {
            ProxySettings.install()
            assertEquals(listOf(p1), ProxySelector.getDefault().select(uri))
            assertEquals(listOf(Proxy.NO_PROXY), ProxySelector.getDefault().select(URI("http://localhost:8080/")))
        } finally {
            prefs.set(ProxySettings.TYPE, "NONE")
            ProxySettings.install()
        }
        assertEquals(listOf(Proxy.NO_PROXY), ProxySelector.getDefault().select(uri))
    }
}
