/*
 * Turns the reply code of a refused SOCKS5 CONNECT into a message that gives the reason and the
 * code.
 */
package unnamed

/** Texts for the reply codes of a SOCKS5 CONNECT request (RFC 1928). */
internal object Socks5Errors {

    fun describe(reply: Int): String {
        val reason = when (reply) {
            0x01 -> "general SOCKS server failure"
            0x02 -> "connection not allowed by ruleset"
            0x03 -> "network unreachable"
            0x04 -> "host unreachable"
            0x05 -> "connection refused"
            0x06 -> "TTL expired"
            0x07 -> "command not supported"
            0x08 -> "address type not supported"
            else -> "unknown error"
        }
        // The raw code stays in the message, so an unlisted code such as 9 still reads "unknown
        // error (reply 9)".
        return "SOCKS proxy refused the connection: $reason (reply $reply)"
    }
}
