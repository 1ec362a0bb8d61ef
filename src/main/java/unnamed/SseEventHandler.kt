package unnamed

import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/** Sends each server-sent event it collects into [channel]. */
class SseEventHandler<T>(private val channel: SendChannel<T>) : FlowCollector<ServerSentEvent> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: ServerSentEvent) {
        channel.send(value as T)
    }
}
