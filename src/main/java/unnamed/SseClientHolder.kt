package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.sse.SSE
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.util.concurrent.TimeUnit
import okhttp3.Credentials

/**
 * Holds the program's HTTP client (ktor, OkHttp engine, SSE plugin), built again for the next
 * request once [ProxySettings.install] has set another default proxy selector. An HTTP proxy comes
 * from that selector and gets the proxy's login; a SOCKS5 proxy is reached through
 * [ProxySettings.socketFactory].
 */
class SseClientHolder {

    private var selector: ProxySelector? = null
    private var client: HttpClient? = null

    private fun create(): HttpClient =
        HttpClient(OkHttp) {
            install(SSE)
            engine {
                config {
                    // an answer may stream for longer than the engine's default read timeout
                    readTimeout(0, TimeUnit.MILLISECONDS)
                    // ktor's engines copy one shared OkHttp client, which keeps the selector it found first
                    proxySelector(ProxySelector.getDefault())
                    ProxySettings.socketFactory()?.let { factory ->
                        proxy(Proxy.NO_PROXY)
                        socketFactory(factory)
                        // The proxy resolves host names: each name stands for itself, unresolved.
                        dns { host -> listOf(InetAddress.getByAddress(host, ByteArray(4))) }
                    }
                    ProxySettings.httpLogin()?.let { login ->
                        proxyAuthenticator { _, response ->
                            // a 407 to the request that carried the login ends the tries
                            if (response.request.header("Proxy-Authorization") != null) null
                            else response.request.newBuilder()
                                .header("Proxy-Authorization", Credentials.basic(login.username, login.password)).build()
                        }
                    }
                }
            }
        }

    /** The client for the current proxy settings; a replaced client finishes its requests and closes. */
    @Synchronized
    fun client(): HttpClient {
        if (client == null || selector !== ProxySelector.getDefault()) {
            client?.close()
            selector = ProxySelector.getDefault()
            client = create()
        }
        return client!!
    }

    fun close() = client?.close()
}
