/*
 * Covers MainActivity's WebView policies: Google sign-in through the platform credential manager,
 * the two-press back exit, and bar colours that follow the page theme. It also covers camera
 * permission by origin, popup windows, and which URLs stay inside the WebView. Navigation is
 * tested by calling shouldOverrideUrlLoading directly; true means the app took the URL and false
 * lets the WebView load it. The test shadow for CredentialManager takes a preset answer (a
 * credential, an exception or null) and records the requests made.
 */
package com.braravel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.PermissionRequest
import androidx.core.view.WindowInsetsControllerCompat
import com.braravel.app.stubs.ShadowCredentialManager
import com.braravel.app.ui.web.MypeShellBridge
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val app by lazy { startApp() }
    private val web by lazy { shadowOf(app.web) }
    private fun navigate(url: String) = web.webViewClient.shouldOverrideUrlLoading(app.web, request(url))
    /**
     * Reaches the test shadow for the CredentialManager service, so tests can set its answer and
     * read the requests it recorded.
     */
    private val credentials by lazy { Shadow.extract<ShadowCredentialManager>(app.getSystemService(CredentialManager::class.java)) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The client_id in this URL is what the native credential request must carry.
     */
    private val google = "https://accounts.google.com/o/oauth2/v2/auth?client_id=cid-1.apps&redirect_uri=x"

    @Test
    fun googleTokenFromNativePickerIsPostedToThePage() {
        // The token holds a quote mark, so the test can check that it is JSON-quoted before it
        // goes into the injected script.
        val data = GoogleIdTokenCredential.Builder().setId("ana@example.com").setIdToken("tok\"en").build().data
        credentials.answer = Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)
        assertTrue(navigate(google))
        // A second navigation before the looper runs is still intercepted but starts no new
        // request; requests stays at 1.
        assertTrue(navigate(google))
        idle()
        assertEquals(1, credentials.requests.size)
        val options = credentials.requests[0].credentialOptions
        assertTrue(options.any { o -> o.credentialRetrievalData.keySet().any { o.credentialRetrievalData.get(it) == "cid-1.apps" } })
        assertTrue(web.lastEvaluatedJavascript.contains("fetch(\"/api/auth/google/id-token\""))
        assertTrue(web.lastEvaluatedJavascript.contains(JSONObject.quote("tok\"en")))
    }

    @Test
    fun googleCancelResetsAndNoCredentialFallsBackToWeb() {
        // When the user cancels, the page is told to reset its Google loading state.
        credentials.answer = GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancel")
        assertTrue(navigate(google))
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("__resetGoogleLoading"))
        credentials.answer = null
        // With no answer from the manager, the app loads the Google URL in the WebView. After that
        // the same URL is no longer intercepted, so the web flow goes on.
        assertTrue(navigate(google))
        idle()
        assertEquals(google, web.lastLoadedUrl)
        assertFalse(navigate(google))
    }

    /**
     * Back is first offered to the page through __handleAppBack, and the page's answer decides
     * whether the app acts.
     */
    private fun back(pageAnswer: String) {
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("__handleAppBack"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    @Test
    fun backPressLeavesOnlyOnSecondPressWithinTwoSeconds() {
        // A JSON "true" means the page handled back, so no toast appears. "false" shows the exit
        // toast, and a second "false" within 2 s finishes the activity. After 2100 ms the window
        // has lapsed, so that press only toasts again. The bare false at the end also counts as
        // not handled.
        back("\"true\"")
        assertEquals(0, ShadowToast.shownToastCount())
        back("\"false\"")
        assertEquals("Presiona atrás de nuevo para salir", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        back("\"false\"")
        assertFalse(app.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        back("false")
        assertTrue(app.isFinishing)
    }

    @Test
    fun themeFollowsPageDarkMode() {
        val shell = app.bridge<MypeShellBridge>("MypeShell")
        // Dark pages get #0B1A24 bars with light icons; light pages get #F4F6F9 bars with dark
        // icons.
        for ((dark, color) in listOf(true to "#0B1A24", false to "#F4F6F9")) {
            shell.setDark(dark)
            assertEquals(Color.parseColor(color), app.window.statusBarColor)
            assertEquals(Color.parseColor(color), app.window.navigationBarColor)
            val bars = WindowInsetsControllerCompat(app.window, app.window.decorView)
            assertEquals(!dark, bars.isAppearanceLightStatusBars)
            assertEquals(!dark, bars.isAppearanceLightNavigationBars)
        }
    }

    /**
     * A minimal PermissionRequest that records whether the chrome client granted or denied it.
     */
    private class CameraRequest(origin: String, vararg res: String) : PermissionRequest() {
        private val o = Uri.parse(origin)
        private val r = arrayOf(*res)
        var answer: String? = null
        override fun getOrigin() = o
        override fun getResources() = r
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    private fun camera(origin: String, vararg res: String = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), on: MainActivity = app) =
        CameraRequest(origin, *res).also { shadowOf(on.web).webChromeClient.onPermissionRequest(it) }

    @Test
    fun cameraIsGrantedToTheAppOriginOnly() {
        // Without the camera permission, the request stays unanswered until the runtime permission
        // result arrives. The result then decides between deny and grant.
        for ((result, expected) in listOf(PackageManager.PERMISSION_DENIED to "deny", PackageManager.PERMISSION_GRANTED to "grant")) {
            val activity = startApp()
            val asked = camera("https://www.app-host.example", on = activity)
            assertNull(asked.answer)
            val permission = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, permission.requestedPermissions.single())
            activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(result))
            assertEquals(expected, asked.answer)
        }
        // With the permission already held, the app origin and the pr-7 preview origin are
        // granted. An unknown origin is denied, and so is audio capture even from the app origin.
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("grant", camera("https://www.app-host.example").answer)
        assertEquals("grant", camera("https://pr-7.vercel.app").answer)
        assertEquals("deny", camera("https://evil.example").answer)
        assertEquals("deny", camera("https://www.app-host.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer)
    }

    @Test
    fun popupOpensItsNavigationOutside() {
        val transport = app.web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // onCreateWindow puts a new WebView into the transport. That popup's client swallows blob
        // URLs and sends other web URLs to an outside VIEW activity.
        assertTrue(web.webChromeClient.onCreateWindow(app.web, false, true, message))
        val popup = transport.webView
        val client = shadowOf(popup).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(popup, request("blob:https://www.app-host.example/1")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://pago.example/checkout")))
        assertEquals(Uri.parse("https://pago.example/checkout"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun navigationPolicyKeepsAllowedHostsInside() {
        // App hosts, the legacy shell, Google pages, blob URLs and data URLs stay inside. ftp is
        // blocked without starting anything. Other hosts, mailto links and custom schemes open
        // outside with ACTION_VIEW.
        for (url in listOf("https://www.app-host.example/app", "https://api.app-host.example/x", "https://legacy-shell.example/",
                "https://accounts.google.com/signin", "https://www.google.com/", "blob:https://www.app-host.example/1", "data:text/plain,x")) {
            assertFalse(url, navigate(url))
        }
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(navigate("ftp://files.example/a"))
        assertNull(shadowOf(app).nextStartedActivity)
        for (url in listOf("https://otro.example/", "mailto:ventas@app-host.example", "whatsapp://send?text=hola")) {
            assertTrue(url, navigate(url))
            val outside = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, outside.action)
            assertEquals(Uri.parse(url), outside.data)
        }
    }
}
