package unnamed

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.net.SocketFactory

/**
 * The proxy preferences (no proxy, an HTTP or a SOCKS5 proxy, its user and password, the no-proxy list)
 * and their installation as the JVM's default proxy selector. The settings dialog edits the keys below
 * and calls [install] after applying; the program calls it at start.
 */
object ProxySettings {
    const val TYPE = "proxy.type"
    const val HOST = "proxy.host"
    const val PORT = "proxy.port"
    const val USER = "proxy.user"
    const val PASSWORD = "proxy.password"
    const val NO_PROXY = "proxy.noProxy"

    /** The values stored under [TYPE]. */
    enum class Type { NONE, HTTP, SOCKS5 }

    /** The JVM's own selector, put back when no proxy is configured. */
    private val systemSelector: ProxySelector? = ProxySelector.getDefault()

    private fun prefs() = PreferenceStore.getInstance()

    fun type(): Type = Type.entries.find { it.name == prefs().get(TYPE, "") } ?: Type.NONE

    fun host(): String = prefs().get(HOST, "")

    fun port(): Int = prefs().get(PORT, "").toIntOrNull() ?: 0

    internal fun credentials(): Socks5Credentials? =
        prefs().get(USER, "").takeIf { it.isNotEmpty() }?.let { Socks5Credentials(it, prefs().get(PASSWORD, "")) }

    /** The user and password sent as the login of an HTTP proxy, or null for another type. */
    internal fun httpLogin(): Socks5Credentials? = credentials()?.takeIf { type() == Type.HTTP }

    internal fun rules(): List<ProxyRule> = ProxyRule.parseList(prefs().get(NO_PROXY, ""))

    /** The configured proxy, or null when the type is [Type.NONE]. */
    fun proxy(): Proxy? = when (type()) {
        Type.NONE -> null
        Type.HTTP -> Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host(), port()))
        Type.SOCKS5 -> Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(host(), port()))
    }

    /** Sockets through the configured SOCKS5 proxy (direct for no-proxy targets), or null for another type. */
    fun socketFactory(): SocketFactory? =
        if (type() == Type.SOCKS5) Socks5SocketFactory(host(), port(), credentials(), rules()) else null

    /** Installs the selector for the current preferences as the JVM default; it reads them on first use. */
    fun install() {
        ProxySelector.setDefault(if (type() == Type.NONE) systemSelector else LazyProxySelector { createSelector() })
    }

    /** The configured proxy for every target except those of the no-proxy rules; failed proxies go last. */
    internal fun createSelector(): ProxySelector {
        val proxy = proxy() ?: Proxy.NO_PROXY
        val configured = object : ProxySelector() {
            override fun select(uri: URI?): List<Proxy> = listOf(proxy)
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        }
        // failed proxies are timed by the license clock
        val backoff = BackoffProxySelector(configured, LicenseManager.clock())
        return FallbackProxySelector.ofProxy(FilteringProxySelector(rules(), backoff), proxy)
    }
}
