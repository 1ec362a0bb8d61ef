package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSE

/**
 * Holds the program's HTTP client (ktor, CIO engine, SSE plugin). The engine asks the JVM's default
 * proxy selector, which [ProxySettings.install] sets, for the proxy of each request.
 */
class SseClientHolder {

    private val client: HttpClient by lazy {
        HttpClient(CIO) {
            install(SSE)
            // an answer may stream for longer than the engine's default 15 s request timeout
            engine { requestTimeout = 0 }
        }
    }

    fun client(): HttpClient = client

    fun close() = client.close()
}
