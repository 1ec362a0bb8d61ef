package unnamed

/** The user name and password offered to a SOCKS5 proxy (RFC 1929) or sent to an HTTP proxy. */
internal class Socks5Credentials(val username: String, val password: String)
