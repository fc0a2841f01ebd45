package com.braravel.app

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Robolectric starts it. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The WebView that MainActivity set as its content. */
val MainActivity.web: WebView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** A bridge object that MainActivity registered on its WebView for the page's JavaScript. */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.bridge(name: String): T = shadowOf(web).getJavascriptInterface(name) as T

/** Runs the main looper until [done] holds; the file jobs finish on an IO thread first. */
fun waitFor(done: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

/** A request as the WebView hands it to its clients. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
