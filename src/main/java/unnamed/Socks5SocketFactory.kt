/*
 * Builds Socks5Socket instances that all share one proxy host, port, credentials and rule list,
 * and has each createSocket overload make a fresh socket, bind it locally when a local address is
 * given, and then connect it. String hosts are wrapped unresolved, so the socket's rule check and
 * SOCKS request see the name rather than a locally resolved address.
 */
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

    private fun newSocket(): Socks5Socket {
        return Socks5Socket(proxyHost, proxyPort, credentials, rules)
    }

    override fun createSocket(): Socket {
        return newSocket()
    }

    override fun createSocket(host: String, port: Int): Socket {
        // The one-argument connect passes a timeout of 0, which Socks5Socket treats as no deadline
        // for reaching the proxy and finishing the handshake.
        val socket = newSocket()
        // createUnresolved avoids local DNS resolution; hosts are resolved by the SOCKS5 proxy
        socket.connect(InetSocketAddress.createUnresolved(host, port))
        return socket
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        val socket = newSocket()
        // Binding before connect fixes the local end of the connection, whether it goes to the
        // proxy or directly to a rule-matched target.
        socket.bind(InetSocketAddress(localHost, localPort))
        socket.connect(InetSocketAddress.createUnresolved(host, port))
        return socket
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = newSocket()
        // Socks5Socket uses the endpoint's hostString, which is the host name if this InetAddress
        // carries one and the address literal otherwise.
        socket.connect(InetSocketAddress(host, port))
        return socket
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        val socket = newSocket()
        socket.bind(InetSocketAddress(localAddress, localPort))
        socket.connect(InetSocketAddress(address, port))
        return socket
    }
}
