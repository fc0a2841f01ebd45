package com.braravel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun phoneLoadsOpenPathAndRegistersBridges() {
        val webView = startApp().web
        assertEquals("https://www.app-host.example/app/abrir", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith("surface/phone"))
        for (name in listOf("MypeDb", "MypeBackup", "MypeShell")) assertNotNull(shadowOf(webView).getJavascriptInterface(name))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLoadsApp() {
        assertEquals("https://www.app-host.example/app", shadowOf(startApp().web).lastLoadedUrl)
    }
}
