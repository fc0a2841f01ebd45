/*
 * Routes a shell WebView's requests and navigation. Resource requests try packaged /assets/ files,
 * then the asset loader, then the offline cache, then the network, and a failed main-frame load
 * switches to the packaged offline page. Web links outside allowed hosts and mail or WhatsApp
 * links go to external apps. Google account URLs with a client_id open the native picker under the
 * shared GoogleNavGate, and finished app pages get their HTML cached and a tab-history click
 * watcher.
 */
package com.braravel.app.ui.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import com.braravel.app.data.WebOfflineCacheManager

import org.json.JSONTokener

/**
 * Mantiene la navegación principal en el host permitido;
 * Google Sign-In abre el account picker nativo en vez de WebView.
 */
internal class AppWebViewClient(
    private val context: Context,
    private val allowedHost: String,
    private val googlePicker: GoogleAccountPicker?,
    private val googleNav: GoogleNavGate,
    private val assetLoader: WebViewAssetLoader? = null,
) : WebViewClient() {

    // Cache HTML de rutas renderizadas.
    private val offlineCacheManager = WebOfflineCacheManager(context, allowedHost)

    /**
     * Sirve los archivos bajo `/assets/` directamente desde los assets
     * empaquetados de la app; devuelve null si no existe o no aplica.
     */
    private fun handleLocalAsset(url: Uri): WebResourceResponse? {
        // A missing path, one outside /assets/ or a bare /assets/ returns null, so the asset
        // loader and cache get a turn.
        val path = url.path ?: return null
        if (!path.startsWith("/assets/")) return null
        val assetPath = path.removePrefix("/assets/").trimStart(*charArrayOf())
        if (assetPath.isEmpty()) return null

        return try {
            // A missing asset throws and the catch turns that into null; the open stream is handed
            // to the response for WebView to read.
            val inputStream = context.assets.open(assetPath)
            val mimeType = when {
                assetPath.endsWith(".html", ignoreCase = true) -> "text/html"
                assetPath.endsWith(".css", ignoreCase = true) -> "text/css"
                assetPath.endsWith("", ignoreCase = true) -> "application/javascript"
                assetPath.endsWith(".json", ignoreCase = true) -> "application/json"
                assetPath.endsWith(".png", ignoreCase = true) -> "image/png"
                assetPath.endsWith(".jpg", ignoreCase = true) || assetPath.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
                assetPath.endsWith(".svg", ignoreCase = true) -> "image/svg+xml"
                assetPath.endsWith("", ignoreCase = true) -> ""
                assetPath.endsWith(".woff2", ignoreCase = true) -> "font/woff2"
                assetPath.endsWith(".woff", ignoreCase = true) -> "font/woff"
                assetPath.endsWith("", ignoreCase = true) -> ""
                else -> "application/octet-stream"
            }
            val headers = mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Cache-Control" to "no-cache, no-store, must-revalidate",
            )
            WebResourceResponse(
                mimeType,
                if (mimeType.startsWith("text/") || mimeType == "application/javascript" || mimeType == "application/json") "UTF-8" else null,
                200,
                "",
                headers,
                inputStream,
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The first non-null response wins; if every step returns null, the default implementation
     * leaves the request to the network.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // 1) Assets nativos / AssetLoader
        val localResp = handleLocalAsset(request.url)
        if (localResp != null) return localResp

        assetLoader?.shouldInterceptRequest(request.url)?.let { resp ->
            if (resp.data != null) return resp
        }

        // 2) Cache-first.
        val cacheResp = offlineCacheManager.interceptRequest(request.url, request.isForMainFrame)
        if (cacheResp != null) return cacheResp

        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Only main-frame failures show the offline page; comparing with the fallback URL stops a
        // reload loop if that page itself fails.
        if (request.isForMainFrame) {
            val fallback = AppWebShell.offlineFallbackUrl()
            val current = request.url.toString()
            if (current != fallback) {
                view.loadUrl(fallback)
                return
            }
        }
        super.onReceivedError(view, request, error)
    }

    /**
     * An exact match with allowedHost is checked first, then a fixed list in lowercase, so
     * Accounts.Google.com and any .google.com subdomain also pass.
     */
    private fun hostAllowed(host: String): Boolean {
        if (allowedHost.isNotEmpty() && host.equals(allowedHost, ignoreCase = true)) return true
        val h = host.lowercase()
        return h == "app-host.example" ||
            h.endsWith(".app-host.example") ||
            h == "legacy-shell.example" ||
            h == "accounts.google.com" ||
            h.endsWith(".google.com")
    }

    /**
     * Declines when there is no picker, while web Google is allowed, for other hosts or without a
     * client_id. Otherwise loading stops before the inFlight check, so repeat triggers while a
     * picker is open are swallowed; the first one sets inFlight and returns the picker's own
     * answer.
     */
    private fun tryOpenGooglePicker(view: WebView, uri: Uri): Boolean {
        val picker = googlePicker ?: return false
        if (googleNav.allowWebGoogle) return false
        val host = uri.host ?: return false
        if (!host.equals("accounts.google.com", ignoreCase = true)) return false
        val clientId = uri.getQueryParameter("client_id").orEmpty()
        if (clientId.isEmpty()) return false
        view.stopLoading()
        if (googleNav.inFlight) return true
        googleNav.inFlight = true
        return picker.open(clientId, uri.toString())
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val uri = Uri.parse(url)
        if (tryOpenGooglePicker(view, uri)) return
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        val host = Uri.parse(url).host.orEmpty().lowercase()
        // After any non-Google page finishes, web Google is blocked again, so the next
        // accounts.google.com visit goes back to the picker.
        if (host != "accounts.google.com" && !host.endsWith(".google.com")) {
            googleNav.allowWebGoogle = false
        }

        // Si la página cargada remotamente es la vista de app (/app/m o similar), descargamos
        // el HTML renderizado para guardarlo en la caché local.
        val currentUrl = url.lowercase()
        // These are substring checks: URLs containing /app/m or /app/abrir, or ending in /app,
        // count as app pages whose DOM is saved.
        if (currentUrl.contains("/app/m") || currentUrl.contains("/app/abrir") || currentUrl.endsWith("/app")) {
            view.evaluateJavascript(
                "(function() { return document.documentElement.outerHTML; })();"
            ) { htmlJsonString ->
                try {
                    if (htmlJsonString != null && htmlJsonString.isNotBlank() && htmlJsonString != "null") {
                        // evaluateJavascript returns a JSON-escaped string; JSONTokener unescapes it.
                        val renderedHtml = JSONTokener(htmlJsonString).nextValue() as? String
                        // Requiring an html tag keeps fragments from overwriting the saved page.
                        if (renderedHtml != null && renderedHtml.isNotBlank() && renderedHtml.contains("<html", ignoreCase = true)) {
                            WebOfflineCacheManager.saveRenderedAppHtml(context, renderedHtml)
                        }
                    }
                } catch (e: Exception) {
                    // Ignoramos errores de parseo por completo si falla el extractor de DOM
                }
            }
        }

        // Instalar el watcher de TabStack en window
        val stackScript = """
(function() {
    if (window.__tsunkiNavWatcherInstalled) return;
    window.__tsunkiNavWatcherInstalled = true;
    window.__tsunkiTabStack = window.__tsunkiTabStack || ['inicio'];

    document.addEventListener('click', function(e) {
        var btn = e.target.closest('.cutout-nav-btn, .nav button, .phone-nav button');
        if (!btn) return;
        var text = (btn.innerText || btn.textContent || '').trim().toLowerCase();
        var tab = text.includes('inicio') ? 'inicio' :
                  text.includes('taller') ? 'taller' :
                  text.includes('cobrar') ? 'cobrar' :
                  (text.includes('repuesto') || text.includes('inventario')) ? 'inventario' :
                  text.includes('finanzas') ? 'finanzas' : '';
        if (tab) {
            var last = window.__tsunkiTabStack[window.__tsunkiTabStack.length - 1];
            if (last !== tab) {
                window.__tsunkiTabStack.push(tab);
            }
        }
    }, true);
})();
""".trimIndent()
        // The window flag keeps repeated page finishes from adding a second listener. Clicks on
        // nav buttons push the tab named in the button text unless it is already on top, so
        // tapping taller twice leaves inicio, taller.
        view.evaluateJavascript(stackScript, null)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url
        // Returning true cancels the load; a URL without a scheme is cancelled, while blob and
        // data URLs stay in the WebView.
        val scheme = url.scheme ?: return true
        if (scheme == "blob" || scheme == "data") return false
        if (scheme == "mailto" || scheme == "" || scheme == "whatsapp") {
            // runCatching swallows the failure when no app can open the link; the load is
            // cancelled either way.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
            return true
        }
        if (scheme != "http" && scheme != "https") return true
        if (tryOpenGooglePicker(view, url)) return true

        val host = url.host ?: return true
        // Allowed hosts load in place; other web hosts open externally while the WebView stays
        // put.
        if (hostAllowed(host)) {
            return false
        }
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
        return true
    }
}
