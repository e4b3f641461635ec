package com.webshell.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A local HTTP server on a free port: each path answers the status and body it was given, else 404. */
class TestServer : Closeable {
    private class Route(val status: Int, val body: String, val delayMs: Long)

    private val routes = ConcurrentHashMap<String, Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every request's path and query, in order. */
    val requests = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val route = routes[exchange.requestURI.path] ?: Route(404, "", 0)
            if (route.delayMs > 0) Thread.sleep(route.delayMs)
            val bytes = route.body.toByteArray()
            runCatching {
                exchange.sendResponseHeaders(route.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun route(path: String, body: String = "ok", status: Int = 200, delayMs: Long = 0) {
        routes[path] = Route(status, body, delayMs)
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper (as the host does) until [done], for at most 20 s. */
fun runMainLooperUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Starts MainActivity with [site] as its cached domain, the site answering, and waits until it is loaded. */
fun startOn(site: TestServer, intent: Intent? = null): MainActivity {
    site.route("/")
    site.route("/api/domains.json", """["${site.url}"]""")
    App.from(RuntimeEnvironment.getApplication()).prefs.savePrimaryDomain(site.url)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    runMainLooperUntil { shadowOf(activity.webView).lastLoadedUrl != null }
    return activity
}

/** A WebView request as the browser engine hands it to a WebViewClient. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
