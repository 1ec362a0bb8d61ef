package unnamed

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

import javax.net.SocketFactory

/**
 * A [SocketFactory] that produces [Socks5Socket] instances, connecting through a SOCKS5 proxy
 * except for hosts matched by the configured no-proxy rules.
 */
internal class Socks5SocketFactory(
    private val proxyHost: String,
    private val proxyPort: Int,
    private val credentials: Socks5Credentials?,
    private val rules: List<ProxyRule>
) : SocketFactory() {

    /**
     * Every socket gets the same proxy settings and shares the same rules list.
     */
    private fun newSocket(): Socks5Socket {
        return Socks5Socket(proxyHost, proxyPort, credentials, rules)
    }

    override fun createSocket(): Socket {
        return newSocket()
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socked = newSocket()
        // createUnresolved avoids local DNS resolution; hosts are resolved by the SOCKS5 proxy
        socked.connect(InetSocketAddress.createUnresolved(host, port))
        return socked
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        val socked = newSocket()
        // Binding before connect applies the local address to whichever connection is made,
        // proxied or direct.
        socked.bind(InetSocketAddress(localHost, localPort))
        socked.connect(InetSocketAddress.createUnresolved(host, port))
        return socked
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socked = newSocket()
        // The address is already resolved; connect uses its hostString, which is sent as IP bytes
        // when it is a literal.
        socked.connect(InetSocketAddress(host, port))
        return socked
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        val socked = newSocket()
        socked.bind(InetSocketAddress(localAddress, localPort))
        socked.connect(InetSocketAddress(address, port))
        return socked
    }
}
