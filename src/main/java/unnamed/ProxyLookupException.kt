package unnamed

/** Thrown when the proxy for a target cannot be decided; it is the first commit's [ProxyRuntimeException]. */
internal typealias ProxyLookupException = ProxyRuntimeException
