package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.sse.SSE
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Holds the program's HTTP client (ktor, OkHttp engine, SSE plugin). An HTTP proxy comes from the
 * JVM's default proxy selector, which [ProxySettings.install] sets; a SOCKS5 proxy is reached
 * through [ProxySettings.socketFactory].
 */
class SseClientHolder {

    private val client: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(SSE)
            engine {
                config {
                    // an answer may stream for longer than the engine's default read timeout
                    readTimeout(0, TimeUnit.MILLISECONDS)
                    ProxySettings.socketFactory()?.let { factory ->
                        proxy(Proxy.NO_PROXY)
                        socketFactory(factory)
                        // The proxy resolves host names: each name stands for itself, unresolved.
                        dns { host -> listOf(InetAddress.getByAddress(host, ByteArray(4))) }
                    }
                }
            }
        }
    }

    fun client(): HttpClient = client

    fun close() = client.close()
}
