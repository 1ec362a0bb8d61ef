package unnamed

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets

/**
 * Socket that tunnels through a SOCKS5 proxy on connect unless a no-proxy rule matches. Once
 * connect returns, the streams carry only the tunnelled payload. The socket itself never asks the
 * default proxy selector, so its own handshake is the only one.
 */
internal class Socks5Socket(
        private val proxyHost: String,
        private val proxyPort: Int,
        private val credentials: Socks5Credentials?,
        private val rules: List<ProxyRule>
) : Socket(Proxy.NO_PROXY) {

    override fun connect(endpoint: SocketAddress?, timeout: Int) {
        // An unresolved InetSocketAddress keeps the name in hostString, so the proxy resolves it
        // rather than local DNS.
        require(endpoint is InetSocketAddress) { "Unsupported address type: $endpoint" }
        val host = endpoint.hostString
        val port = endpoint.port

        try {
            // if the host matches a no-proxy rule, connect directly without SOCKS5
            if (matchesAnyRule(host, port)) {
                // The direct path resolves the name locally and passes the caller's timeout as
                // given, with no handshake deadline.
                super.connect(InetSocketAddress(InetAddress.getByName(host), port), timeout)
                return
            }

            // a zero timeout means no deadline; otherwise a single deadline covers the connect to the
            // proxy and the whole handshake
            val deadline = computeDeadline(timeout)
            // connect to the SOCKS5 proxy server
            super.connect(InetSocketAddress(proxyHost, proxyPort), remainingMillis(deadline))

            // Each protocol message is written to this buffer and then flushed, so the proxy sees
            // it as one unit.
            val out = BufferedOutputStream(getOutputStream(), 512)
            val `in` = getInputStream()

            performHandshake(`in`, out, host, port, deadline)
        } catch (e: Throwable) {
            // Any failure, including a timeout or a protocol error, closes the socket so a
            // half-negotiated connection is never handed out. The original exception is rethrown.
            closeQuietly()
            throw e
        }
    }

    private fun closeQuietly() {
        try {
            close()
        } catch (ignore: IOException) {
        }
    }

    private fun performHandshake(
            `in`: InputStream,
            out: BufferedOutputStream,
            destHost: String,
            destPort: Int,
            deadline: Long?
    ) {
        writeMethodSelection(out)

        // +----+--------+
        // |VER | METHOD |
        // +----+--------+
        // | 1  |   1    |
        // +----+--------+
        val methods = ByteArray(2)
        readFully(`in`, methods, deadline)
        // Bytes are signed in Kotlin, so the mask gives the 0..255 wire value.
        val version = methods[0].toInt() and 0xff
        if (version != 0x05) {
            throw SocketException("Unexpected SOCKS version in method selection: $version")
        }
        val method = methods[1].toInt() and 0xff
        if (method == 0xff) {
            throw SocketException("SOCKS proxy rejected all offered authentication methods")
        } else if (method == 0x02) {
            // 0x02 is acceptable only if credentials were offered; authenticate throws when none
            // are configured.
            authenticate(`in`, out, deadline)
        } else if (method != 0x00) {
            throw SocketException(
                    "SOCKS proxy selected an unsupported authentication method: $method"
            )
        }

        writeConnectRequest(out, destHost, destPort)

        // +----+-----+-------+------+----------+----------+
        // |VER | REP |  RSV  | ATYP | BND.ADDR | BND.PORT |
        // +----+-----+-------+------+----------+----------+
        // | 1  |  1  | X'00' |  1   | Variable |    2     |
        // +----+-----+-------+------+----------+----------+
        val header = ByteArray(4)
        readFully(`in`, header, deadline)
        val reply = header[1].toInt() and 0xff
        if (reply != 0x00) {
            // Any REP other than 0x00 fails the connect before the bound address is read.
            throw SocketException(Socks5Errors.describe(reply))
        }
        // drain the BND.ADDR + BND.PORT fields so the stream is left at the tunnelled
        // payload (the field length depends on the address type carried in the reply)
        readBoundAddress(`in`, header[3].toInt() and 0xff, deadline)
    }

    private fun writeMethodSelection(out: BufferedOutputStream) {
        out.write(0x05) // VER
        if (credentials != null) {
            out.write(0x02) // NMETHODS
            out.write(0x00) // NO AUTHENTICATION
            out.write(0x02) // USERNAME/PASSWORD (advertised when credentials are configured)
        } else {
            out.write(0x01) // NMETHODS
            out.write(0x00) // NO AUTHENTICATION
        }
        // The proxy waits for the whole message, so the flush must happen before reading its
        // reply.
        out.flush()
    }

    /**
     * Performs the RFC 1929 username/password sub-negotiation.
     *
     * ```
     * +----+------+----------+------+----------+
     * |VER | ULEN |  UNAME   | PLEN |  PASSWD  |
     * +----+------+----------+------+----------+
     * | 1  |  1   | 1 to 255 |  1   | 1 to 255 |
     * +----+------+----------+------+----------+
     * ```
     *
     * The username and password are encoded as ISO-8859-1 (one byte per character) and each must be at
     * most 255 bytes long. The reply status is `0x00` on success, any other value on failure.
     */
    private fun authenticate(`in`: InputStream, out: BufferedOutputStream, deadline: Long?) {
        val creds =
                credentials
                        ?: throw SocketException(
                                "SOCKS proxy requires username/password authentication but none was configured"
                        )
        val user = creds.username.toByteArray(StandardCharsets.ISO_8859_1)
        val password = creds.password.toByteArray(StandardCharsets.ISO_8859_1)
        // Each length travels in a single byte, which caps both fields at 255 bytes.
        if (user.size > 255 || password.size > 255) {
            throw SocketException(
                    "SOCKS username and password must each encode to at most 255 bytes"
            )
        }
        out.write(0x01) // sub-negotiation protocol version
        out.write(user.size)
        out.write(user)
        out.write(password.size)
        out.write(password)
        out.flush()

        val status = ByteArray(2) // VER | STATUS
        readFully(`in`, status, deadline)
        // Only the STATUS byte is checked; the sub-negotiation VER byte is ignored.
        if (status[1].toInt() != 0x00) {
            throw SocketException("SOCKS username/password authentication failed")
        }
    }

    private fun writeConnectRequest(out: BufferedOutputStream, host: String, port: Int) {
        out.write(0x05) // VER = 5
        out.write(0x01) // CMD = CONNECT
        out.write(0x00) // RSV
        writeAddress(out, host)
        // Example: port 8080 = 0x1F90 is sent as 0x1F, then 0x90.
        out.write((port shr 8) and 0xFF) // DST.PORT (big-endian)
        out.write(port and 0xFF)
        out.flush()
    }

    private fun writeAddress(out: BufferedOutputStream, host: String) {
        // IP literals are sent as raw address bytes; everything else goes to the proxy as a name.
        if (!isIpLiteral(host)) {
            // host names are sent as ATYP DOMAINNAME, encoded as ISO-8859-1
            val hostBytes = host.toByteArray(StandardCharsets.ISO_8859_1)
            if (hostBytes.size > 255) {
                // ATYP-DOMAINNAME can encode a single byte of length, so a maximum of 255
                throw SocketException("SOCKS target hostname must encode to at most 255 bytes: $host")
            }
            out.write(0x03) // ATYP = DOMAINNAME
            out.write(hostBytes.size)
            out.write(hostBytes)
            return
        }

        // The host is a literal here, so getByName parses it without a DNS lookup.
        val address = InetAddress.getByName(host)
        if (address is Inet6Address) {
            out.write(0x04) // ATYP = IPv6
        } else {
            out.write(0x01) // ATYP = IPv4
        }
        // The address is 4 bytes for IPv4 or 16 for IPv6, matching the ATYP written above.
        out.write(address.address)
    }

    /**
     * Skips the `BND.ADDR` + `BND.PORT` fields of a SOCKS5 reply, sized according to the address type
     * (`ATYP`) and including the trailing 2-byte port.
     */
    private fun readBoundAddress(`in`: InputStream, atyp: Int, deadline: Long?) {
        val boundAddressLength =
                when (atyp) {
                    0x01 -> 4 // IPv4
                    0x04 -> 16 // IPv6
                    0x03 -> {
                        // domain name: 1 byte length, then the name
                        val len = ByteArray(1)
                        readFully(`in`, len, deadline)
                        len[0].toInt() and 0xff
                    }
                    else ->
                            throw SocketException(
                                    "SOCKS reply contains unknown address type: $atyp"
                            )
                }
        // the address is followed by the 2-byte port
        readFully(`in`, ByteArray(boundAddressLength + 2), deadline)
    }

    private fun matchesAnyRule(host: String, port: Int): Boolean {
        // An empty rule list skips building a ConnectionTarget.
        if (rules.isEmpty()) return false

        val target = ConnectionTarget.of(host, port)
        return rules.any { it.matches(target) }
    }

    /**
     * Converts the connect timeout (milliseconds) into an absolute deadline (`System.nanoTime()` based,
     * nanoseconds): `0` means "no timeout" and yields `null`.
     */
    private fun computeDeadline(timeout: Int): Long? {
        // The multiply is done in Long to avoid Int overflow. Example: 5000 ms gives now +
        // 5_000_000_000 ns.
        return if (timeout == 0) null else System.nanoTime() + timeout * 1000000L
    }

    /**
     * Returns how many milliseconds remain until [deadline] (`SO_TIMEOUT` semantics):
     * - a `null` deadline means "no timeout", which maps to the blocking sentinel `0`;
     * - an already-elapsed deadline throws [SocketTimeoutException].
     */
    private fun remainingMillis(deadline: Long?): Int {
        if (deadline == null) return 0

        val remainingNanos = deadline - System.nanoTime()
        if (remainingNanos <= 0) throw SocketTimeoutException("SOCKS handshake timed out")

        // round up so a sub-millisecond remainder still waits at least 1ms, and clamp to Int
        val millis = (remainingNanos + 999_999L) / 1_000_000L
        return millis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun readFully(`in`: InputStream, buffer: ByteArray, deadline: Long?) {
        var read = 0
        // The caller's read timeout is saved here and restored in finally, so the handshake leaves
        // it unchanged.
        val soTimeout = getSoTimeout()
        try {
            while (read < buffer.size) {
                // The timeout is recomputed before every read, so several partial reads together
                // still end at the one deadline. A null deadline sets 0, which means block
                // indefinitely.
                setSoTimeout(remainingMillis(deadline))
                val n =
                        try {
                            `in`.read(buffer, read, buffer.size - read)
                        } catch (ste: SocketTimeoutException) {
                            // The exception is rethrown with a handshake-specific message.
                            throw SocketTimeoutException("SOCKS handshake timed out")
                        }
                // -1 means the proxy closed the stream before sending the whole message.
                if (n < 0) {
                    throw SocketException(
                            "Malformed reply from SOCKS proxy (premature end of stream)"
                    )
                }
                read += n
            }
        } finally {
            setSoTimeout(soTimeout)
        }
    }
}
