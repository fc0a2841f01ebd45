package com.braravel.app.ui.web

/**
 * Handler for the file bridge methods. Calls arrive on the WebView's
 * JavaScript interface thread.
 */
interface NativeFileHandler {
    fun openFile(base64Data: String, mimeType: String, fileName: String)
    fun downloadFile(base64Data: String, mimeType: String, fileName: String)
    fun shareFile(base64Data: String, mimeType: String, fileName: String)
    fun installApk(base64Data: String, fileName: String)
}
