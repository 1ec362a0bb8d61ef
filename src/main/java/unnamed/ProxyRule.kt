package unnamed

import java.net.InetAddress

/**
 * One entry of the no-proxy list: a host name (`db.local`), a domain suffix (`.example.com` or
 * `*.example.com`, matching the domain and its subdomains), an IP literal (`10.0.0.1`, `::1`, `[::1]`),
 * or any host (`*`); each may end with `:port` to match that port only.
 */
internal class ProxyRule private constructor(
    private val host: String,
    private val suffix: Boolean,
    private val port: Int?
) {

    fun matches(target: ConnectionTarget): Boolean {
        if (port != null && port != target.port) return false
        val name = normalize(target.host)
        return when {
            host == "*" -> true
            suffix -> name == host || name.endsWith(".$host")
            else -> name == host
        }
    }

    companion object {
        /** The rules of a no-proxy list whose entries are separated by commas, semicolons or spaces. */
        fun parseList(list: String): List<ProxyRule> =
            list.split(',', ';', ' ', '\t', '\n').map { it.trim() }.filter { it.isNotEmpty() }.map { parse(it) }

        fun parse(entry: String): ProxyRule {
            var host = entry
            var port: Int? = null
            if (entry.startsWith("[")) {
                host = entry.substringBefore("]").removePrefix("[")
                port = entry.substringAfter("]", "").removePrefix(":").toIntOrNull()
            } else if (entry.count { it == ':' } == 1) {
                host = entry.substringBefore(":")
                port = entry.substringAfter(":").toIntOrNull()
            }
            if (host.isEmpty()) host = "*"
            val suffix = host.startsWith(".") || host.startsWith("*.")
            return ProxyRule(if (suffix) host.substringAfter(".").lowercase() else normalize(host), suffix, port)
        }

        /** IP literals in one canonical form (getByName parses a literal without a lookup), names in lower case. */
        private fun normalize(host: String): String =
            if (isIpLiteral(host)) InetAddress.getByName(host).hostAddress else host.lowercase()
    }
}
