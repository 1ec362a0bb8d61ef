package unnamed

import java.net.URI

/** The host and port that a connection goes to; IPv6 literals are kept without brackets. */
internal data class ConnectionTarget(val host: String, val port: Int) {

    companion object {
        /** The target of [uri]; without a port, the default port of its scheme (-1 if none is known). */
        fun of(uri: URI): ConnectionTarget {
            // Java names an IPv6 socket target socket://%5b…%5d:port, a URI without host and port; its
            // authority holds both
            val authority = uri.authority?.takeIf { uri.host == null }
            if (authority != null) return of(authority.substringBeforeLast(':'), authority.substringAfterLast(':').toIntOrNull() ?: -1)
            val port = if (uri.port >= 0) uri.port else when (uri.scheme?.lowercase()) {
                "http", "ws" -> 80
                "https", "wss" -> 443
                else -> -1
            }
            return of(uri.host, port)
        }

        fun of(host: String, port: Int): ConnectionTarget =
            ConnectionTarget(host.removePrefix("[").removeSuffix("]"), port)
    }
}
