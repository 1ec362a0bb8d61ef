package unnamed

/** An SSE endpoint refused the connection; the message carries the response body. */
class SseConnectException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
