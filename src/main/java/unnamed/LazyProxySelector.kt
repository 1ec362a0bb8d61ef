package unnamed

import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.Proxy

/**
 * A [ProxySelector] that creates its delegate on the first call to [select]; [connectFailed] is only
 * forwarded once the delegate exists.
 *
 * The result of [supplier] is cached. There is no locking: if two threads race to initialize the
 * delegate, both may call [supplier], and the instance stored last is kept.
 */
class LazyProxySelector(private val supplier: () -> ProxySelector) : ProxySelector() {

    @Volatile private var delegate: ProxySelector? = null

    override fun select(uri: URI?): List<Proxy> = getDelegate().select(uri)

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        // Before the first select there is no delegate, so failure reports are dropped.
        delegate?.connectFailed(uri, sa, ioe)
    }

    private fun getDelegate(): ProxySelector {
        // The volatile field is read once so the null check and the return see the same value.
        val current = delegate
        if (current != null) {
            return current
        }
        // If supplier throws, delegate stays null and the next select tries again.
        val created = supplier()
        delegate = created
        return created
    }
}
