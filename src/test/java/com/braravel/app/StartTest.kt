/*
 * Checks what MainActivity loads at startup on phone and tablet screens: the start URL, the
 * user-agent suffix, the three bridges and the orientation. Phones open /app/abrir and are locked
 * to portrait. A sw600dp screen opens /app with no orientation lock.
 */
package com.braravel.app

import android.content.pm.ActivityInfo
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
    @Test
    fun phoneLoadsOpenPathAndRegistersBridges() {
        val webView = startApp().web
        assertEquals("https://www.app-host.example/app/abrir", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith("surface/phone"))
        for (name in listOf("MypeDb", "MypeBackup", "MypeShell")) assertNotNull(shadowOf(webView).getJavascriptInterface(name))
    }

    @Test
    fun phoneIsPortraitAndRecreateRestoresInsteadOfReloading() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
        shadowOf(controller.get().web).pushEntryToHistory("https://www.app-host.example/app/ventas")
        // After recreate the WebView's history is restored, so the last load is the pushed page
        // rather than the start URL.
        controller.recreate()
        assertEquals("https://www.app-host.example/app/ventas", shadowOf(controller.get().web).lastLoadedUrl)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLoadsApp() {
        val app = startApp()
        assertEquals("https://www.app-host.example/app", shadowOf(app.web).lastLoadedUrl)
        assertTrue(app.web.settings.userAgentString.endsWith("surface/tablet"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.requestedOrientation)
    }
}
