package unnamed

/** Thrown when the proxy for a target cannot be decided. */
internal typealias ProxyLookupException = ProxyRuntimeException
