package unnamed

import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.url
import io.ktor.sse.ServerSentEvent
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SseTest {
    private val holder = SseClientHolder()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/events") { ex ->
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("data: one\n\nevent: end\ndata: two\n\n".toByteArray()) }
        }
        createContext("/refused") { ex ->
            val body = "no access".toByteArray()
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterEach
    fun stop() {
        holder.close()
        server.stop(0)
    }

    private fun stream(path: String) = runBlocking {
        channelFlow<Any> {
            SseConnectProducer(holder) { url("http://127.0.0.1:${server.address.port}$path") }.startCollect(this)
        }.toList().map { it as ServerSentEvent }
    }

    @Test
    fun streamsEachEvent() {
        val events = stream("/events")
        assertEquals(listOf("one", "two"), events.map { it.data })
        assertEquals("end", events[1].event)
    }

    @Test
    fun refusedConnectionCarriesTheBody() {
        val e = assertThrows<SseConnectException> { stream("/refused") }
        assertTrue(e.message!!.contains("no access"), e.message)
    }
}
