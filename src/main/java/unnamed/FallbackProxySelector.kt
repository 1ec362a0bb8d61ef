package unnamed

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A [ProxySelector] that delegates to a wrapped [ProxySelector] but falls back — through the
 * [onError] callback — whenever the delegate fails to produce a proxy list.
 *
 * Failures to report a failed connection back to the delegate are logged instead of propagated,
 * so that a hiccup in the delegate cannot break the caller.
 *
 * Use [ofProxy] or [ofRefusing] to obtain a configured instance.
 */
class FallbackProxySelector
/**
 * The constructor is private; instances come only from ofProxy or ofRefusing.
 */
private constructor(
    private val delegate: ProxySelector,
    private val onError: (URI, Exception) -> List<Proxy>
) : ProxySelector() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(FallbackProxySelector::class.java)

        /**
         * When the delegate fails, this returns only the given proxy and logs the cause.
         */
        fun ofProxy(selector: ProxySelector, proxy: Proxy): FallbackProxySelector {
            return FallbackProxySelector(selector) { uri, exception ->
                fallbackToProxy(proxy, uri, exception)
            }
        }

        /**
         * When the delegate fails, this throws, so a lookup error never turns into a direct
         * connection.
         */
        fun ofRefusing(selector: ProxySelector, description: String): FallbackProxySelector {
            return FallbackProxySelector(selector) { uri, exception ->
                refuseDirect(description, uri, exception)
            }
        }

        private fun fallbackToProxy(proxy: Proxy, uri: URI, exception: Exception): List<Proxy> {
            logger.warn(
                "Cannot decide how to reach [{}]; using the configured proxy.",
                uri,
                exception
            )
            return listOf(proxy)
        }

        private fun refuseDirect(description: String, uri: URI, exception: Exception): List<Proxy> {
            // The delegate's exception is kept as the cause.
            throw ProxyLookupException(
                "cannot determine the proxy for [$uri] from $description; refusing to connect directly, " +
                        "so we won't ignore the configured proxy",
                exception
            )
        }
    }

    override fun select(uri: URI?): List<Proxy> {
        // A null URI fails here, before the delegate is called, so onError never receives null.
        requireNotNull(uri) { "an URI is required" }
        return try {
            delegate.select(uri)
        } catch (exception: Exception) {
            onError(uri, exception)
        }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        return try {
            delegate.connectFailed(uri, sa, ioe)
        } catch (exception: Exception) {
            // we want to avoid an exception in the underlying implementation to be propagated to
            // our caller, so we log it instead
            logger.warn("Reporting a failed connection to [{}] failed.", sa, exception)
        }
    }
}
