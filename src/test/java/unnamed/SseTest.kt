/*
 * Serves two canned responses from a JDK HttpServer on loopback: one an SSE stream, the other a
 * 403. Each test collects what SseConnectProducer emits into a list. The holder and server belong
 * to each test instance and are shut down after every test.
 */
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
            // Length 0 sends the body chunked, so the stream ends when the handler closes it.
            ex.sendResponseHeaders(200, 0)
            // Two events, the second naming its type "end".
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

    /**
     * host includes the port. The producer sends its events into the channelFlow, and toList waits
     * for the stream to end.
     */
    private fun stream(path: String, host: String = "127.0.0.1:${server.address.port}") = runBlocking {
        channelFlow<Any> {
            SseConnectProducer(holder) { url("http://$host$path") }.startCollect(this)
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
        // The 403 body must appear in the exception message.
        assertTrue(e.message!!.contains("no access"), e.message)
    }

    @Test
    fun nextRequestTakesTheProxySettingsOfTheLastOk() {
        assertEquals(listOf("one", "two"), stream("/events").map { it.data })
        val prefs = PreferenceStore.getInstance()
        // the server answers as an HTTP proxy too: it serves the path of the absolute URI it is sent
        prefs.set(ProxySettings.TYPE, "HTTP"); prefs.set(ProxySettings.HOST, "127.0.0.1"); prefs.set(ProxySettings.PORT, "${server.address.port}")
        ProxySettings.install()
        try {
            // ai.example is reached only through the proxy, on the holder that served the direct
            // request above.
            assertEquals(listOf("one", "two"), stream("/events", "ai.example").map { it.data })
        } finally {
            prefs.remove(ProxySettings.TYPE)
            // Reinstalling without a type restores direct connections for later tests.
            ProxySettings.install()
        }
    }
}
