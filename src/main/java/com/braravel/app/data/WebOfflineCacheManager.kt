/*
 * Lets a WebView keep working offline by answering requests for the app's own hosts from copies
 * stored under filesDir. interceptRequest sorts each request by path: API calls get a fixed JSON
 * reply when offline, page navigations get the saved rendered HTML or a bundled asset shell, and
 * static files are served from cacheDir. While online, a missing static file is downloaded and
 * stored. Returning null hands the request back to the WebView's normal loading. Instances and the
 * companion functions use the same directory, so HTML saved by saveRenderedAppHtml is what an
 * offline navigation serves.
 */
package com.braravel.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class WebOfflineCacheManager(private val context: Context, private val originHost: String) {

    companion object {
        private const val TAG = "WebOfflineCache"
        private const val CACHE_DIR_NAME = "web_offline_cache"
        private const val APP_HTML_FILENAME = "app_m_rendered.html"

        /**
         * Any exception, or a missing service, network or capability object, yields false, so
         * interceptRequest treats those cases as offline; only the INTERNET capability is checked.
         */
        fun isOnline(context: Context): Boolean {
            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
                val network = cm.activeNetwork ?: return false
                val caps = cm.getNetworkCapabilities(network) ?: return false
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Guarda el HTML renderizado de la app para poder servirlo en modo offline.
         */
        fun saveRenderedAppHtml(context: Context, html: String) {
            try {
                val dir = File(context.filesDir, CACHE_DIR_NAME)
                // Errors from creating the directory or writing are caught and logged, so callers
                // never see an exception; each call overwrites the previous copy.
                if (!dir.exists()) dir.mkdirs()
                File(dir, APP_HTML_FILENAME).writeText(html, Charsets.UTF_8)
                Log.d(TAG, "HTML de la app guardado para arranque offline (${html.length} bytes)")
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo guardar copia HTML offline", e)
            }
        }

        fun getRenderedAppHtml(context: Context): File? {
            val f = File(File(context.filesDir, CACHE_DIR_NAME), APP_HTML_FILENAME)
            // Files of 500 bytes or fewer count as absent, which sends offline navigation to the
            // bundled shell instead.
            return if (f.exists() && f.length() > 500) f else null
        }
    }

    /**
     * Created at construction, so later writes into cacheDir find the directory already in place.
     */
    private val cacheDir: File = File(context.filesDir, CACHE_DIR_NAME).apply { if (!exists()) mkdirs() }
    /**
     * Attached to every response this class builds: the API reply, the HTML responses and the
     * static files.
     */
    private val headersCommon = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Cache-Control" to "no-cache"
    )

    /**
     * originHost is matched case-insensitively; the fixed hosts are compared after lowercasing.
     */
    private fun isHostMatching(host: String): Boolean {
        if (host.equals(originHost, ignoreCase = true)) return true
        val h = host.lowercase(Locale.ROOT)
        return h == "brand.example" || h == "www.brand.example" || h == "staging.example"
    }

    /**
     * Checks run in a fixed order, so an /api/ path ending in .json gets the API reply and never
     * reaches the static cache; null always means the WebView loads the request itself.
     */
    fun interceptRequest(url: Uri, isMainFrame: Boolean): WebResourceResponse? {
        val host = url.host ?: return null
        if (!isHostMatching(host)) return null

        val path = url.path ?: "/"
        // Connectivity is read once per request, and every branch below uses that same value.
        val isOffline = !isOnline(context)

        // API: sin conexión → mensaje claro (sin conexión)
        if (path.startsWith("/api/")) {
            // Online API calls pass through untouched; only offline ones get the synthetic JSON.
            if (!isOffline) return null
            val body = "{\"offline\":true,\"message\":\"Modo sin conexión activo\"}"
            return WebResourceResponse(
                "application/json",
                "UTF-8",
                200,
                "OK",
                headersCommon,
                ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
            )
        }

        // Navegación principal (HTML)
        val isNavigation = isMainFrame ||
            path == "/app/abrir" || path == "/app/m" || path == "/app"

        // Any main-frame request counts as navigation whatever its path, while subframe requests
        // count only for the three listed paths.
        if (isNavigation) {
            if (isOffline) {
                // Preferir el HTML real de la app si existe copia guardada
                val renderedHtml = getRenderedAppHtml(context)
                if (renderedHtml != null) {
                    Log.i(TAG, "Sirviendo HTML cacheado para navegación offline: $path")
                    return WebResourceResponse(
                        "text/html", "UTF-8", 200, "OK", headersCommon,
                        FileInputStream(renderedHtml)
                    )
                }
                Log.i(TAG, "Sirviendo shell offline embebido para: $path")
                return serveBundledOfflineShell()
            } else {
                // Online: dejar que WebView cargue la red
                return null
            }
        }

        // Estáticos (_next, assets, etc.)
        val isStatic = path.startsWith("/_next/") || path.startsWith("/assets/") ||
            path.endsWith(".js") || path.endsWith(".css") || path.endsWith(".woff2") ||
            path.endsWith(".woff") || path.endsWith(".ttf") || path.endsWith(".png") ||
            path.endsWith(".jpg") || path.endsWith(".svg") || path.endsWith(".webp") ||
            path.endsWith(".ico") || path.endsWith(".json")

        // Paths that are neither API, navigation nor static go to the network even when offline.
        if (!isStatic) return null

        // Flattens the path into one file name, e.g. "/_next/static/app.js" becomes
        // "_next_static_app.js".
        val cacheFileName = path.trimStart('/').replace('/', '_')
        val cacheFile = File(cacheDir, cacheFileName)

        if (!isOffline) {
            // Online, a stored non-empty copy is served without asking the server whether it
            // changed; only a missing or empty file triggers a download.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                val mimeType = determineMimeType(path)
                // Only text types get a charset, e.g. "image/png" gets null and "text/css" gets
                // "UTF-8".
                val enc = if (mimeType.startsWith("text/") || mimeType == "application/javascript" || mimeType == "application/json") "UTF-8" else null
                return WebResourceResponse(mimeType, enc, 200, "OK", headersCommon, FileInputStream(cacheFile))
            }
            // If the download fails this is null, so the WebView fetches the file itself.
            return downloadAndCache(url.toString(), cacheFile, path)
        } else {
            // Offline, any existing file is served, including an empty one.
            if (cacheFile.exists()) {
                val mimeType = determineMimeType(path)
                val enc = if (mimeType.startsWith("text/") || mimeType == "application/javascript" || mimeType == "application/json") "UTF-8" else null
                return WebResourceResponse(mimeType, enc, 200, "OK", headersCommon, FileInputStream(cacheFile))
            } else {
                return null
            }
        }
    }

    private fun downloadAndCache(urlStr: String, targetFile: File, path: String): WebResourceResponse? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlStr).openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 4 s to connect and 8 s to read.
            connection.connectTimeout = 4000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"
            connection.connect()
            // Only a 200 reply is stored; any other status, or an exception, gives null and writes
            // nothing.
            if (connection.responseCode == 200) {
                // The whole body is held in memory, written to disk, and served from those same
                // bytes, so the response does not read the file back.
                val bytes = connection.inputStream.use { it.readBytes() }
                targetFile.parentFile?.mkdirs()
                FileOutputStream(targetFile).use { it.write(bytes) }
                val mimeType = determineMimeType(path)
                val enc = if (mimeType.startsWith("text/") || mimeType == "application/javascript" || mimeType == "application/json") "UTF-8" else null
                WebResourceResponse(mimeType, enc, 200, "OK", headersCommon, ByteArrayInputStream(bytes))
            } else null
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success, non-200 and exception alike, releasing the connection in every
            // case.
            connection?.disconnect()
        }
    }

    /**
     * Returns null when the asset cannot be opened, and interceptRequest passes that null on to
     * the WebView.
     */
    fun serveBundledOfflineShell(): WebResourceResponse? {
        return try {
            WebResourceResponse(
                "text/html", "UTF-8", 200, "OK", headersCommon,
                context.assets.open("offline/index.html")
            )
        } catch (e: Exception) {
            Log.e(TAG, "No se encontró assets/offline/index.html", e)
            null
        }
    }

    private fun determineMimeType(path: String): String {
        val lowerPath = path.lowercase(Locale.ROOT)
        // Known extensions map directly; anything else goes to MimeTypeMap, and an unknown
        // extension falls back to "application/octet-stream".
        return when {
            lowerPath.endsWith(".html") -> "text/html"
            lowerPath.endsWith(".css") -> "text/css"
            lowerPath.endsWith(".js") -> "application/javascript"
            lowerPath.endsWith(".json") -> "application/json"
            lowerPath.endsWith(".png") -> "image/png"
            lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") -> "image/jpeg"
            lowerPath.endsWith(".svg") -> "image/svg+xml"
            lowerPath.endsWith(".webp") -> "image/webp"
            lowerPath.endsWith(".woff2") -> "font/woff2"
            lowerPath.endsWith(".woff") -> "font/woff"
            lowerPath.endsWith(".ttf") -> "font/ttf"
            lowerPath.endsWith(".ico") -> "image/x-icon"
            else -> {
                val extension = MimeTypeMap.getFileExtensionFromUrl(path)
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
            }
        }
    }
}
