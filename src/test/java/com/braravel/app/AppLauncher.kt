package com.braravel.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host, Robolectric: `mvn -q test -Dtest=AppLauncher` (see README). */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val webView = startApp().web
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("user agent: ${webView.settings.userAgentString}")
        for (name in listOf("MypeDb", "MypeBackup", "MypeShell")) {
            println("bridge $name: ${shadowOf(webView).getJavascriptInterface(name)?.javaClass?.simpleName}")
        }
    }
}
