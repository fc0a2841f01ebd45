/*
 * Sets up a WebView as the app's web shell around one fixed base URL. Start and offline URLs are
 * built from that base, and attach applies settings, a phone or tablet user-agent suffix, an
 * optional JavaScript bridge, cookie acceptance, an /assets/ loader and an AppWebViewClient keyed
 * to the base host. Page downloads are handed to the system DownloadManager.
 */
package com.braravel.app.ui.web

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.webkit.WebViewAssetLoader

import com.braravel.app.data.WebOfflineCacheManager

/**
 * Shared WebView settings for the embedded web shells.
 *
 * - UA suffix differentiates phone vs tablet shell.
 */
object AppWebShell {

    fun startPath(phone: Boolean): String =
        if (phone) "/app/abrir" else "/app"

    fun startUrl(phone: Boolean): String {
        // Trailing slashes are trimmed so the slash-led start path never doubles one; for phone
        // the result is the base followed by /app/abrir.
        val base = "https://www.app-host.example".trimEnd('/')
        return "$base${startPath(phone)}"
    }

    /** URL local empaquetada — carga inmediata sin red ni ERR_CONNECTION_CLOSED. */
    fun offlineFallbackUrl(): String {
        // AppWebViewClient answers this /assets/ path from packaged app assets, not from the
        // network.
        val base = "https://www.app-host.example".trimEnd('/')
        return "$base/assets/offline/index.html"
    }

    fun originHost(): String =
        Uri.parse("https://www.app-host.example").host.orEmpty()

    /**
     * Extends the agent passed in, so the platform default becomes that agent followed by
     * Braravel-Android surface/tablet when phone is false.
     */
    fun userAgent(base: String, phone: Boolean): String =
        "$base Braravel-Android surface/${if (phone) "phone" else "tablet"}"

    /**
     * googleNav defaults to a fresh gate, so a caller that later resets it or allows the web
     * fallback must pass the same instance it keeps.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun attach(
        view: WebView,
        phone: Boolean,
        chrome: WebChromeClient,
        googlePicker: GoogleAccountPicker? = null,
        googleNav: GoogleNavGate = GoogleNavGate(),
        onTheme: ThemeSink? = null,
        fileHandler: NativeFileHandler? = null,
    ) {
        val base = "https://www.app-host.example".trimEnd('/')
        view.settings.apply {
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = false
            loadWithOverviewMode = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Red caída: usar caché HTTP agresiva. Red ok: recargar para datos frescos.
            val online = WebOfflineCacheManager.isOnline(view.context)
            // The mode is chosen once, when attach runs; later connectivity changes do not switch
            // it.
            cacheMode = if (online) {
                WebSettings.LOAD_DEFAULT
            } else {
                WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        }
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        view.settings.userAgentString = userAgent(view.settings.userAgentString, phone)
        if (onTheme != null) {
            // Page scripts see the bridge as MypeShell only when a theme sink is supplied;
            // fileHandler may still be null inside it.
            view.addJavascriptInterface(
                MypeShellBridge(onTheme, fileHandler),
                "MypeShell",
            )
        }
        if (base.startsWith("http://")) {
            view.settings.mixedContentMode =
                android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, true)
        }
        val host = originHost()
        val assetLoader = WebViewAssetLoader.Builder()
            .apply {
                // setDomain is skipped for an empty host or for one made only of digits and dots,
                // which keeps the builder's default domain.
                if (host.isNotEmpty() && !Regex("^[0-9.]+$").matches(host)) {
                    setDomain(host)
                }
            }
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(view.context))
            .build()
        view.webChromeClient = chrome
        view.webViewClient = AppWebViewClient(
            context = view.context,
            allowedHost = host,
            googlePicker = googlePicker,
            googleNav = googleNav,
            assetLoader = assetLoader,
        )
        // Only http and https URLs are enqueued; other schemes are ignored, and runCatching drops
        // any exception from parsing or enqueueing.
        view.setDownloadListener { url, uaString, contentDisposition, mimetype, _ ->
            runCatching {
                val uri = Uri.parse(url)
                if (uri.scheme == "http" || uri.scheme == "https") {
                    val downloadRequest = DownloadManager.Request(uri)
                    // Cookies and the user agent are copied because DownloadManager fetches the
                    // file outside the WebView session.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    if (!cookies.isNullOrEmpty()) {
                        downloadRequest.addRequestHeader("Cookie", cookies)
                    }
                    downloadRequest.addRequestHeader("User-Agent", uaString)
                    // The guessed name serves both as the notification title and as the file name
                    // in the public Downloads folder.
                    val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                    downloadRequest.setTitle(fileName)
                    downloadRequest.setDescription("Descargando archivo...")
                    downloadRequest.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    downloadRequest.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                    )
                    val dm = view.context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                    dm?.enqueue(downloadRequest)
                }
            }
        }
    }
}
