/*
 * Opens an SSE connection using the holder's client and the caller's request settings. The session
 * is handed to a collector built around a handler that receives the producer scope. SSE client
 * errors are rethrown as SseConnectException with the message and the response body, which shows
 * as null when there is no response.
 */
package unnamed

import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.channels.ProducerScope

class SseConnectProducer(
    private val owner: SseClientHolder,
    private val block: HttpRequestBuilder.() -> Unit
) {
    suspend fun startCollect(scope: ProducerScope<Any>) {
        try {
            val client = owner.client()
            val handler = SseEventHandler<Any>(scope)
            val collector = SseEventCollector(handler)
            client.sse(block) {
                collector.collectIncoming(this)
            }
        } catch (ex: SSEClientException) {
            val responseBody = ex.response?.bodyAsText()
            throw SseConnectException(
                "Failed to connect to SSE endpoint: ${ex.message}; responseBody=[$responseBody]",
                ex
            )
        }
    }
}
