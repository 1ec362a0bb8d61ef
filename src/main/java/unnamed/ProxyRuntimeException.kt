/*
 * Unchecked exception for proxy failures, carrying an optional cause.
 */
package unnamed

internal class ProxyRuntimeException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
