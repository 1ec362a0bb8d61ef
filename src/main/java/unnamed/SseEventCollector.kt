package unnamed

import io.ktor.client.plugins.sse.ClientSSESession

class SseEventCollector(private val handler: SseEventHandler<*>) {

    /**
     * Suspends until the incoming flow completes, passing each event to the handler.
     */
    suspend fun collectIncoming(sseSession: ClientSSESession) {
        sseSession.incoming.collect(handler)
    }
}
