/*
 * Drives MypeShell's file jobs (open, download, share, install) plus the WebView's download
 * listener and image picker. It checks the intents, files and toasts each one produces. Each job
 * takes a data URL with base64 content, a MIME type and a file name. Results are read from the
 * started-activity queue and from toasts, through waitFor, because the jobs finish off the main
 * thread. Files to open, share or install are written under cacheDir/docs and handed out as
 * FileProvider content URIs.
 */
package com.braravel.app

import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import com.braravel.app.ui.web.MypeShellBridge
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    private val app by lazy { startApp() }
    private val shell by lazy { app.bridge<MypeShellBridge>("MypeShell") }
    private val bytes = "%PDF-1.4 factura".toByteArray()
    /**
     * The page sends files as data URLs; NO_WRAP keeps the base64 on a single line.
     */
    private val payload = "data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * The content URI that FileProvider is expected to give a file in cacheDir/docs.
     */
    private fun docUri(name: String) = Uri.parse("content://com.braravel.app.fileprovider/docs/$name")
    /**
     * Waits until an activity start is queued, then removes it from the queue so later calls see
     * only later starts.
     */
    private fun started(): Intent { waitFor { shadowOf(app).peekNextStartedActivity() != null }; return shadowOf(app).nextStartedActivity }
    private fun toast(): String { waitFor { ShadowToast.getTextOfLatestToast() != null }; return ShadowToast.getTextOfLatestToast() }

    /**
     * The reflection depends on FileProvider's private field name sCache. If that field is
     * renamed, getDeclaredField throws and every test here fails in setup.
     */
    @Before
    fun forgetProviderRoots() {
        // FileProvider keeps its roots in a static map; each test has a cache folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun openFileWritesDocAndOpensChooser() {
        // The space in the name becomes an underscore, both in the file written to docs and in the
        // content URI.
        shell.openFile(payload, "application/pdf", "mi factura.pdf")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Abrir documento", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(docUri("mi_factura.pdf"), view.data)
        assertEquals("application/pdf", view.type)
        assertArrayEquals(bytes, File(app.cacheDir, "docs/mi_factura.pdf").readBytes())
    }

    @Test
    fun openFileErrorsToast() {
        // "A" is not a data URL, so decoding fails. A toast starting with the error text appears
        // and no activity is started.
        shell.openFile("A", "application/pdf", "a.pdf")
        assertTrue(toast().startsWith("Error al abrir archivo"))
        assertNull(shadowOf(app).nextStartedActivity)
        // checkActivities(true) makes Robolectric refuse intents that no activity can handle, so
        // the valid file now ends in the no-app toast.
        shadowOf(app.application).checkActivities(true)
        shell.openFile(payload, "application/pdf", "a.pdf")
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("No hay una aplicación") }
    }

    @Test
    fun downloadFileGoesToMediaStoreDownloads() {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val out = ByteArrayOutputStream()
        // Registers the output stream for the URI of the first row inserted into Downloads, so the
        // written bytes can be read back.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(collection, "1"), out)
        shell.downloadFile(payload, "application/pdf", "reporte.pdf")
        assertEquals("Descargado en Descargas: reporte.pdf", toast())
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(collection, insert.uri)
        assertEquals("reporte.pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(bytes, out.toByteArray())
        // Exactly one update is made after the write, and it sets IS_PENDING to 0 so the finished
        // download becomes visible.
        assertEquals(0, shadowOf(app.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun shareFileSendsContentUri() {
        shell.shareFile(payload, "application/pdf", "f.pdf")
        val chooser = started()
        assertEquals("Compartir documento", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION") assertEquals(docUri("f.pdf"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun installUpdateAsksForUnknownSourcesThenInstalls() {
        // Without permission to install packages, installApk saves the file as update.apk, opens
        // the unknown-sources settings for this package and shows a toast.
        shell.installApk(payload, "update")
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.braravel.app", settings.dataString)
        assertTrue(toast().startsWith("Permite 'Instalar apps desconocidas'"))
        assertTrue(File(app.cacheDir, "docs/update.apk").exists())

        // Once installs are allowed, even an octet-stream file named .apk opens directly with the
        // package-archive MIME type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shell.openFile(payload, "application/octet-stream", "nueva version.apk")
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(docUri("nueva_version.apk"), install.data)
    }

    @Test
    fun linkDownloadIsEnqueuedWithCookiesAndName() {
        val url = "https://www.app-host.example/files/r?id=1"
        android.webkit.CookieManager.getInstance().setCookie(url, "sid=abc")
        val listener = shadowOf(app.web).downloadListener
        // The ftp URL is not enqueued, so the request count of 1 belongs to the second call.
        listener.onDownloadStart("ftp://www.app-host.example/r.pdf", "UA", null, "application/pdf", 1)
        // The title comes from the Content-Disposition filename. The request carries the WebView
        // cookie for the URL and the caller's user agent, and saves under Download.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"reporte.pdf\"", "application/pdf", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("reporte.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=abc") })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertTrue(request.destination.toString().endsWith("Download/reporte.pdf"))
    }

    @Test
    fun imagePickerHandsPickedUrisToThePage() {
        val chrome = shadowOf(app.web).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        val first = ValueCallback<Array<Uri>> { answers += it }
        chrome.onShowFileChooser(app.web, first, null)
        // A second chooser request while one is pending answers the first callback with null, so
        // the earlier caller is never left waiting.
        chrome.onShowFileChooser(app.web, ValueCallback { answers += it }, null)
        assertEquals(listOf<Array<Uri>?>(null), answers)
        val request = shadowOf(app).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        // Several picks arrive as ClipData, and every item's URI is passed in order to the latest
        // callback.
        shadowOf(app).receiveResult(request, android.app.Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(picked, answers[1]!!.toList())
    }
}
