package unnamed

/** The user name and password offered to a SOCKS5 proxy (RFC 1929). */
internal class Socks5Credentials(val username: String, val password: String)
