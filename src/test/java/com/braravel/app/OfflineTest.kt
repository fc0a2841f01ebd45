/*
 * Checks how the WebView shell behaves without a network. It covers the bundled offline page from
 * assets, an offline JSON answer for API calls, a saved copy of the rendered app page, and static
 * files that are fetched once and then stored. online switches the shadow connectivity manager
 * between having and lacking internet capability. WebOfflineCacheManager is built for one host and
 * queried through interceptRequest with a URI and a main-frame flag. Bodies are compared with
 * offline/index.html read directly from assets.
 */
package com.braravel.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import com.braravel.app.data.WebOfflineCacheManager
import com.braravel.app.ui.web.AppWebShell
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val shell by lazy { context.assets.open("offline/index.html").readBytes().decodeToString() }
    /**
     * Reads the whole body, and throws when there is no response at all.
     */
    private fun WebResourceResponse?.text() = this!!.data.readBytes().decodeToString()

    /**
     * Replaces the active network's capabilities. With on set to false the network still exists
     * but lacks INTERNET.
     */
    private fun online(on: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun mainFrameErrorLoadsBundledShellFromAssets() {
        val app = startApp()
        val client = shadowOf(app.web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-resource error leaves the start page as the last load; only main-frame errors
        // switch to the fallback.
        client.onReceivedError(app.web, request("https://www.app-host.example/logo.png", mainFrame = false), error)
        assertEquals(AppWebShell.startUrl(true), shadowOf(app.web).lastLoadedUrl)
        client.onReceivedError(app.web, request("https://www.app-host.example/app/abrir"), error)
        // The fallback loads under the app's own origin, and the client then serves that URL from
        // the bundled asset as text/html.
        assertEquals("https://www.app-host.example/assets/offline/index.html", shadowOf(app.web).lastLoadedUrl)
        val page = client.shouldInterceptRequest(app.web, request(AppWebShell.offlineFallbackUrl()))
        assertEquals("text/html", page!!.mimeType)
        assertEquals(shell, page.text())
    }

    @Test
    fun offlineServesApiNoticeAndSavedPageOrShell() {
        online(false)
        val cache = WebOfflineCacheManager(context, "www.app-host.example")
        // Offline, an API path gets a JSON body with offline set to true instead of a network
        // error.
        val api = cache.interceptRequest(Uri.parse("https://www.app-host.example/api/ventas"), false)
        assertEquals("application/json", api!!.mimeType)
        assertTrue(JSONObject(api.text()).getBoolean("offline"))
        val start = Uri.parse("https://www.app-host.example/app/abrir")
        assertEquals(shell, cache.interceptRequest(start, true).text())
        // A saved page of 18 characters is ignored and the shell is served instead. The
        // 613-character page below is served, so the minimum length falls somewhere between.
        WebOfflineCacheManager.saveRenderedAppHtml(context, "<html>corta</html>")
        assertEquals(shell, cache.interceptRequest(start, true).text())
        val saved = "<html>" + "venta ".repeat(100) + "</html>"
        WebOfflineCacheManager.saveRenderedAppHtml(context, saved)
        assertEquals(saved, cache.interceptRequest(start, false).text())
        // Returning null for another host leaves the request to the WebView.
        assertNull(cache.interceptRequest(Uri.parse("https://otro.example/app"), true))
    }

    @Test
    fun staticFileIsFetchedOnceThenServedFromTheStore() {
        val hits = AtomicInteger()
        // A loopback server on a free port counts hits, which proves how often the file was
        // actually fetched.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val body = "console.log(1)".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            online(true)
            val host = server.address.address.hostAddress!!
            val origin = "http://$host:${server.address.port}"
            val cache = WebOfflineCacheManager(context, host)
            // Online, API calls and app pages pass through as null, while files under
            // /_next/static are intercepted.
            assertNull(cache.interceptRequest(Uri.parse("$origin/api/ventas"), false))
            assertNull(cache.interceptRequest(Uri.parse("$origin/app"), true))
            val script = Uri.parse("$origin/_next/static/app.js")
            repeat(2) { assertEquals("console.log(1)", cache.interceptRequest(script, false).text()) }
            online(false)
            // Two online reads and one offline read all return the body, yet hits stays at 1. The
            // first fetch is stored and every later read comes from the store.
            assertEquals("console.log(1)", cache.interceptRequest(script, false).text())
            assertEquals(1, hits.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun cacheModeFollowsConnectivity() {
        online(true)
        // Each startApp reads connectivity at startup to choose the cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, startApp().web.settings.cacheMode)
        online(false)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, startApp().web.settings.cacheMode)
    }

    @Test
    fun renderedAppPageIsSavedForTheOfflineStart() {
        val app = startApp()
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
        val page = object : WebView(app) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script to resultCallback }
        }
        val client = shadowOf(app.web).webViewClient
        // Off /app, only the navigation watcher script is injected. On /app two more scripts run,
        // and the first of those returns the page HTML to be saved.
        client.onPageFinished(page, "https://www.app-host.example/login")
        assertEquals(1, scripts.size)
        assertTrue(scripts[0].first.contains("__tsunkiNavWatcherInstalled"))
        client.onPageFinished(page, "https://www.app-host.example/app")
        assertEquals(3, scripts.size)
        // The result arrives as a JSON-quoted string. Content this short is not saved, so nothing
        // is stored yet.
        scripts[1].second!!.onReceiveValue(JSONObject.quote("sin documento"))
        assertNull(WebOfflineCacheManager.getRenderedAppHtml(app))
        val html = "<html><body>" + "venta ".repeat(100) + "</body></html>"
        // This 626-character page is long enough, and it is stored unquoted.
        scripts[1].second!!.onReceiveValue(JSONObject.quote(html))
        assertEquals(html, WebOfflineCacheManager.getRenderedAppHtml(app)!!.readText())
    }
}
