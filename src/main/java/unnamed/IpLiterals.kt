package unnamed

private val ipv4Pattern =
    """(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""".toRegex()

internal fun isIpLiteral(host: String): Boolean {
    // any colon is taken as an IPv6 literal
    if (host.indexOf(':') >= 0) {
        return true
    }
    // otherwise only dotted-decimal IPv4 with every octet in 0..255 counts
    val result = ipv4Pattern.matchEntire(host) ?: return false
    // drop(1) skips group 0, which is the whole match.
    return result.groupValues
        .drop(1)
        .all { component -> component.toInt() in 0..255 }
}
