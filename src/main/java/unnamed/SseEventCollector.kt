package unnamed

import io.ktor.client.plugins.sse.ClientSSESession
import kotlin.reflect.KFunction

class SseEventCollector(private val handler: SseEventHandler<*>) {

    /**
     * Suspends until the incoming flow completes, passing each event to a handler built on the
     * function.
     */
    suspend fun collectIncoming(sseSession: ClientSSESession) {
        sseSession.incoming.collect(handler)
    }
}
