package com.braravel.app

import android.webkit.WebView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    @Test
    fun phoneLoadsOpenPathAndRegistersBridges() {
        val webView = start()
        assertEquals("https://www.app-host.example/app/abrir", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith("surface/phone"))
        for (name in listOf("MypeDb", "MypeBackup", "MypeShell")) assertNotNull(shadowOf(webView).getJavascriptInterface(name))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLoadsApp() {
        assertEquals("https://www.app-host.example/app", shadowOf(start()).lastLoadedUrl)
    }
}
