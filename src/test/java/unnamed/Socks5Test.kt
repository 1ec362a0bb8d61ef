/*
 * Checks a SOCKS5 socket factory against a throwaway proxy thread on loopback that speaks just
 * enough of the handshake to echo back the target it was asked for. Most tests read that echo as
 * one line from a socket made by Socks5SocketFactory. One test routes an SSE request through
 * ProxySettings instead, so the echo comes back as an event. Each fake proxy serves a single
 * connection.
 */
package unnamed

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import io.ktor.client.request.url
import io.ktor.sse.ServerSentEvent
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class Socks5Test {

    /** A one-connection SOCKS5 proxy on loopback: it answers [reply] and then sends back the target it was asked for. */
    private fun proxy(user: String? = null, password: String? = null, reply: Int = 0, http: Boolean = false): Int {
        // Port 0 lets the system pick a free port. The socket is bound before the thread starts,
        // so a client connecting right after this method returns is queued rather than refused.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Closing the listening socket after the first accept means a second connection to
            // this port fails.
            server.use { server.accept().use { s ->
                val input = DataInputStream(s.getInputStream())
                val out = s.getOutputStream()
                fun bytes(n: Int) = ByteArray(n).also { input.readFully(it) }
                // Reads the version byte and the method count, then skips the offered methods. The
                // reply picks method 2 (user and password) only when a user is expected.
                input.readByte()
                bytes(input.readUnsignedByte())
                out.write(byteArrayOf(5, if (user == null) 0 else 2))
                if (user != null) {
                    input.readByte()
                    // The password is read only when the user name matched. A mismatch answers
                    // status 1 and drops the connection, which the client reports as an
                    // authentication failure.
                    val ok = String(bytes(input.readUnsignedByte())) == user && String(bytes(input.readUnsignedByte())) == password
                    out.write(byteArrayOf(1, if (ok) 0 else 1))
                    if (!ok) return@thread
                }
                bytes(3)
                // Type 3 carries a length-prefixed host name, and anything else is read as four
                // IPv4 bytes. So "db.example" comes back only if the client passed the name on
                // unresolved.
                val host = when (input.readUnsignedByte()) {
                    3 -> String(bytes(input.readUnsignedByte()))
                    else -> InetAddress.getByAddress(bytes(4)).hostAddress
                }
                val port = input.readUnsignedShort()
                out.write(byteArrayOf(5, reply.toByte(), 0, 1, 127, 0, 0, 1, 0, 0))
                if (http) {
                    // Answers an HTTP request with one server-sent event naming the target.
                    val reader = s.getInputStream().bufferedReader()
                    while (reader.readLine().isNotEmpty()) continue
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\ndata: $host:$port\n\n".toByteArray())
                } else out.write("$host:$port\n".toByteArray())
            } }
        }
        return server.localPort
    }

    /**
     * Returns the first line the far end sends. noProxy is parsed by ProxyRule.parseList into the
     * factory's direct-connection rules.
     */
    private fun connect(proxyPort: Int, host: String, port: Int, credentials: Socks5Credentials? = null, noProxy: String = "") =
        Socks5SocketFactory("127.0.0.1", proxyPort, credentials, ProxyRule.parseList(noProxy))
            .createSocket(host, port).use { it.getInputStream().bufferedReader().readLine() }

    @Test
    fun tunnelsWithoutAuthenticationAndLeavesNamesToTheProxy() {
        assertEquals("db.example:5432", connect(proxy(), "db.example", 5432))
        assertEquals("10.1.2.3:80", connect(proxy(), "10.1.2.3", 80))
    }

    @Test
    fun aiRequestTakesTheSettingsOfTheLastOkThroughOneHandshake() {
        val prefs = PreferenceStore.getInstance()
        val holder = SseClientHolder()
        fun ask(proxyPort: Int, user: String?): String? {
            prefs.set(ProxySettings.TYPE, "SOCKS5"); prefs.set(ProxySettings.HOST, "127.0.0.1"); prefs.set(ProxySettings.PORT, "$proxyPort")
            if (user == null) prefs.remove(ProxySettings.USER) else prefs.set(ProxySettings.USER, user)
            prefs.set(ProxySettings.PASSWORD, "pw")
            // as the settings dialog's OK: the selector answers the SOCKS proxy for every address, its own included
            ProxySettings.install()
            return runBlocking {
                // Each call collects the whole event stream through the same holder. The second
                // request therefore shows that new settings reach a client that already served
                // one.
                channelFlow<Any> { SseConnectProducer(holder) { url("http://ai.example:8765/ask") }.startCollect(this) }.toList()
            }.map { (it as ServerSentEvent).data }.single()
        }
        try {
            assertEquals("ai.example:8765", ask(proxy(http = true), null))
            // The second proxy insists on ann/pw, so this passes only if the reinstalled settings
            // carried the credentials.
            assertEquals("ai.example:8765", ask(proxy("ann", "pw", http = true), "ann"))
        } finally {
            // Removing the type and reinstalling drops the SOCKS proxy for the tests that follow.
            listOf(ProxySettings.TYPE, ProxySettings.USER, ProxySettings.PASSWORD).forEach(prefs::remove)
            ProxySettings.install()
            holder.close()
        }
    }

    @Test
    fun authenticatesWithUserAndPassword() {
        assertEquals("db.example:5432", connect(proxy("ann", "pw"), "db.example", 5432, Socks5Credentials("ann", "pw")))
        val e = assertThrows<SocketException> { connect(proxy("ann", "pw"), "db.example", 5432, Socks5Credentials("ann", "no")) }
        assertTrue(e.message!!.contains("authentication failed"))
    }

    @Test
    fun refusedRequestFailsWithTheReason() {
        val e = assertThrows<SocketException> { connect(proxy(reply = 5), "db.example", 5432) }
        // The exception text must be exactly the description of the status the proxy sent.
        assertEquals(Socks5Errors.describe(5), e.message)
    }

    @Test
    fun noProxyTargetIsConnectedDirectly() {
        val direct = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { direct.use { it.accept().use { s -> s.getOutputStream().write("direct\n".toByteArray()) } } }
        // Binding and then closing yields a port nobody listens on. Reaching the direct server
        // therefore shows the no-proxy rule bypassed the proxy.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("direct", connect(closedPort, "127.0.0.1", direct.localPort, noProxy = "127.0.0.1"))
    }
}
