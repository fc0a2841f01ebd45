package com.braravel.app

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host, Robolectric: `mvn -q test -Dtest=AppLauncher` (see README). */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("user agent: ${webView.settings.userAgentString}")
        for (name in listOf("MypeDb", "MypeBackup", "MypeShell")) {
            println("bridge $name: ${shadowOf(webView).getJavascriptInterface(name)?.javaClass?.simpleName}")
        }
    }
}
