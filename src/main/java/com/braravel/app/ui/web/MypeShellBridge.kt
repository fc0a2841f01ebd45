package com.braravel.app.ui.web

import android.webkit.JavascriptInterface

import org.json.JSONObject

/**
 * JavaScript interface that lets the web app detect the native shell, pull
 * runtime info and hand files to the native side.
 *
 * Threading: WebView runs each call on a background thread, not the main
 * thread. Theme changes are forwarded to [sink] and file payloads to
 * [fileHandler] on the calling thread.
 */
class MypeShellBridge(
    private val sink: ThemeSink,
    private val fileHandler: NativeFileHandler? = null,
) {
    @JavascriptInterface
    fun getAppVersion(): String = JSONObject().apply {
        put("versionCode", 8)
        put("versionName", "0.3.3")
    }.toString()

    @JavascriptInterface
    fun setDark(dark: Boolean) {
        sink.setDark(dark)
    }

    /**
     * Receive a base64 file payload from the web bundle and delegate it to
     * [NativeFileHandler]. No-op when no handler is wired.
     */
    @JavascriptInterface
    fun openFile(base64Data: String, mimeType: String, fileName: String) {
        fileHandler?.openFile(base64Data, mimeType, fileName)
    }

    @JavascriptInterface
    fun downloadFile(base64Data: String, mimeType: String, fileName: String) {
        fileHandler?.downloadFile(base64Data, mimeType, fileName)
    }

    @JavascriptInterface
    fun shareFile(base64Data: String, mimeType: String, fileName: String) {
        fileHandler?.shareFile(base64Data, mimeType, fileName)
    }

    /**
     * Pass a base64 APK payload to [NativeFileHandler] for installation.
     * No-op when no handler is wired.
     */
    @JavascriptInterface
    fun installApk(base64Data: String, fileName: String) {
        fileHandler?.installApk(base64Data, fileName)
    }
}
