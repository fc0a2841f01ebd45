/*
 * Hosts one full-screen WebView and supplies the native pieces its page calls into: camera
 * permission, Google sign-in, image picking, popup windows, back-button handling, and turning
 * base64 payloads into files that are installed, opened, downloaded or shared. onCreate builds the
 * WebView, hands it to AppWebShell with a chrome client, a Google callback, a theme callback and
 * the file handler, exposes two JavaScript interfaces, and then either loads the start URL or
 * restores saved state. Work that waits on another callback is parked in fields: fileCallback
 * waits for the image picker, pendingCameraRequest waits for the permission dialog, and
 * googleFallbackUrl waits until the credential flow decides whether to use in-page sign-in. The
 * file actions decode and write on an IO coroutine and switch to the main thread only to start
 * activities or show toasts.
 */
package com.braravel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.braravel.app.data.MypeBackupManager
import com.braravel.app.data.MypeDatabaseHelper
import com.braravel.app.data.MypeDbBridge
import com.braravel.app.device.AppSurface
import com.braravel.app.ui.web.AppWebShell
import com.braravel.app.ui.web.GoogleNavGate
import com.braravel.app.ui.web.NativeFileHandler

import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Actividad principal: aloja la UI web en un WebView vía [AppWebShell] y aporta
 * lo nativo: cámara, inicio de sesión con Google, selector y manejo de archivos.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before anything else uses it, so lifecycle overrides and callbacks rely
     * on onCreate having run first.
     */
    private lateinit var webView: WebView
    /**
     * The WebView's pending chooser callback. onShowFileChooser stores it, and pickImages answers
     * it once and clears it, so only one chooser is outstanding at a time.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /** URL de navegación OAuth fallback en WebView (si Credential Manager falla). */
    private var googleFallbackUrl: String? = null
    /**
     * Shared with AppWebShell.attach. This activity calls resetForRetry after every finished or
     * cancelled Google attempt, and calls allowWebFallback just before loading the fallback URL.
     */
    private val googleNav = GoogleNavGate()

    /**
     * When the user cancels, GetMultipleContents yields an empty list, so the page receives an
     * empty array rather than null.
     */
    private val pickImages = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray())
        // Cleared so the same WebView callback is never answered twice, and so onShowFileChooser
        // finds no stale callback later.
        fileCallback = null
    }

    /**
     * Holds the WebView request while the system permission dialog is open. There is one slot, so
     * a second request before the answer replaces the first.
     */
    private var pendingCameraRequest: PermissionRequest? = null
    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val req = pendingCameraRequest
        pendingCameraRequest = null
        // Nothing is waiting, so the permission answer has no request to resolve.
        if (req == null) return@registerForActivityResult
        // Grants every resource the page listed, which can include audio as well as video. A
        // refusal denies the whole request.
        if (granted) req.grant(req.resources) else req.deny()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Content is laid out inside the system bars, so the bar colours set below show as solid
        // bands around the WebView.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Define el color de barras superior e inferior para modo claro
        window.statusBarColor = Color.parseColor("#FFFFFF")
        window.navigationBarColor = Color.parseColor("#FFFFFF")
        
        // Define íconos oscuros (apariencia clara)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        // The same flag drives the orientation lock, the attach call and the start URL, so all
        // three agree on the surface type.
        val phone = AppSurface.isPhone(resources)
        if (phone) {
            // En teléfono: orientación vertical fija.
            // En otras superficies no se toca la orientación.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Created in code and used as the entire content view. No layout file is involved.
        webView = WebView(this)
        // The googlePicker lambda stores the page's fallback URL before starting the credential
        // flow, because loadGoogleInWebView reads it only after both credential attempts fail.
        // Returning true reports to the caller that the native flow was started.
        AppWebShell.attach(
            view = webView,
            phone = phone,
            chrome = chromeClient(),
            googlePicker = { clientId, fallbackUrl ->
                googleFallbackUrl = fallbackUrl
                startGoogleAccounts(clientId)
                true
            },
            googleNav = googleNav,
            onTheme = { dark ->
                runOnUiThread {
                    // Window and inset changes must run on the main thread; the wrap keeps them
                    // there whichever thread invokes onTheme.
                    applyChromeTheme(dark)
                }
            },
            fileHandler = fileHandler
        )

        // Both exposed objects share this single helper instance.
        val dbHelper = MypeDatabaseHelper(this)
        val bridge = MypeDbBridge(dbHelper)
        val backupManager = MypeBackupManager(this, dbHelper)
        // "MypeDb" and "MypeBackup" become globals that page scripts call. They are added before
        // the first load, so the first page already sees them.
        webView.addJavascriptInterface(bridge, "MypeDb")
        webView.addJavascriptInterface(backupManager, "MypeBackup")

        setContentView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // A local captured by the callback below. It stays alive as long as the callback does and
        // is reset by a timer.
        var backPressedOnce = false
        // The callback is always enabled, so the system default back action never runs. The only
        // way out is the finish call below.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The script tries, in order: the page's own __handleAppBack, closing an open
                // sheet, closing a modal or dialog, clicking a visible back button, popping
                // __tsunkiTabStack and clicking the matching nav tab, and finally switching to the
                // inicio tab. It returns the string 'true' as soon as one of these handles the
                // press.
                webView.evaluateJavascript(
                    """
(function() {
    try {
        if (typeof window.__handleAppBack === 'function') {
            try {
                if (window.__handleAppBack()) return 'true';
            } catch(e) {}
        }

        var openSheet = document.querySelector('.sheet.on, #more-sheet.on');
        if (openSheet) {
            var sheetBg = document.querySelector('.sheet-bg.on, .sheet-bg');
            if (sheetBg) {
                sheetBg.click();
                return 'true';
            }
            openSheet.classList.remove('on');
            var anyBg = document.querySelector('.sheet-bg');
            if (anyBg) anyBg.classList.remove('on');
            return 'true';
        }

        var modalBg = document.querySelector('.list-modal-bg.on, .modal-bg.on, .avatar-theme-modal, [role="dialog"]');
        if (modalBg) {
            var closeBtn = document.querySelector('[role="dialog"] button.x, .list-modal-bg.on, [aria-label="Cerrar"], button.x, .avatar-theme-done-btn');
            if (closeBtn) {
                closeBtn.click();
                return 'true';
            }
            if (modalBg.remove) modalBg.remove();
            else modalBg.style.display = 'none';
            return 'true';
        }

        var backBtn = document.querySelector('button[aria-label="Volver"], button[aria-label="Atrás"], .back-btn, button.btn-back');
        if (backBtn && backBtn.offsetParent !== null) {
            backBtn.click();
            return 'true';
        }

        window.__tsunkiTabStack = window.__tsunkiTabStack || [];
        if (window.__tsunkiTabStack.length > 1) {
            window.__tsunkiTabStack.pop();
            var targetTab = window.__tsunkiTabStack[window.__tsunkiTabStack.length - 1] || 'inicio';
            var buttons = Array.from(document.querySelectorAll('.cutout-nav-btn, .nav button, .phone-nav button'));
            var foundBtn = buttons.find(function(b) {
                var txt = (b.innerText || b.textContent || '').trim().toLowerCase();
                if (targetTab === 'inicio' && txt.includes('inicio')) return true;
                if (targetTab === 'taller' && txt.includes('taller')) return true;
                if (targetTab === 'cobrar' && txt.includes('cobrar')) return true;
                if (targetTab === 'inventario' && (txt.includes('repuesto') || txt.includes('inventario'))) return true;
                if (targetTab === 'finanzas' && txt.includes('finanzas')) return true;
                return false;
            });
            if (foundBtn) {
                foundBtn.click();
                return 'true';
            }
        }

        var activeTab = document.querySelector('.cutout-nav-btn.active, .nav button.active, .phone-nav button.active');
        if (activeTab) {
            var activeTxt = (activeTab.innerText || activeTab.textContent || '').trim().toLowerCase();
            if (!activeTxt.includes('inicio')) {
                var homeBtn = Array.from(document.querySelectorAll('.cutout-nav-btn, .nav button, .phone-nav button')).find(function(b) {
                    return (b.innerText || b.textContent || '').trim().toLowerCase().includes('inicio');
                });
                if (homeBtn) {
                    homeBtn.click();
                    return 'true';
                }
            }
        }
    } catch(err) {
        return 'false';
    }
    return 'false';
})()
                    """.trimIndent()
                ) { result ->
                    val res = result?.replace("\"", "")?.trim()
                    // evaluateJavascript delivers a JSON-encoded value, so 'true' arrives with
                    // quotes, which are stripped above. A null result, 'false' or any other value
                    // counts as not handled.
                    if (res != "true") {
                        // A second unhandled press within the window closes the activity. The
                        // first one only warns.
                        if (backPressedOnce) {
                            finish()
                        } else {
                            backPressedOnce = true
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                "Presiona atr\u00e1s de nuevo para salir",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                            // Resets after 2000 ms, so two presses further apart each show the
                            // toast again. The coroutine is bound to lifecycleScope and ends with
                            // the activity.
                            lifecycleScope.launch {
                                kotlinx.coroutines.delay(2000)
                                backPressedOnce = false
                            }
                        }
                    }
                }
            }
        })

        // A fresh start loads the start URL. After recreation, restoreState brings back the
        // history that onSaveInstanceState stored in the same bundle.
        if (savedInstanceState == null) {
            webView.loadUrl(AppWebShell.startUrl(phone))
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    /**
     * dark=true gives #0B1A24 bars with light icons, and dark=false gives #F4F6F9 bars with dark
     * icons. Until the page calls onTheme, the white bars set in onCreate remain.
     */
    private fun applyChromeTheme(dark: Boolean) {
        val color = if (dark) "#0B1A24" else "#F4F6F9"
        window.statusBarColor = Color.parseColor(color)
        window.navigationBarColor = Color.parseColor(color)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = !dark
        windowInsetsController.isAppearanceLightNavigationBars = !dark
    }

    /**
     * Runs two credential attempts and then a web fallback. First comes the Sign in with Google
     * option. If it throws something other than cancellation, or yields no Google ID token, the
     * ID-token option over all accounts follows. If that also throws or yields no token, the
     * page's fallback URL is loaded. A cancellation at either step stops the flow, resets the gate
     * and clears the page's loading state, with no fallback.
     */
    private fun startGoogleAccounts(webClientId: String) {
        lifecycleScope.launch {
            val cm = CredentialManager.create(this@MainActivity)
            try {
                // 1) Selector de cuentas Google (Sign in with Google).
                val signInOption = GetSignInWithGoogleOption.Builder(webClientId).build()
                val signInRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(signInOption)
                    .build()
                // True means a token was sent to the page and the flow is done. False means the
                // credential had another type, so the flow continues to the second attempt.
                if (takeGoogleIdToken(cm, signInRequest)) return@launch
            } catch (_: GetCredentialCancellationException) {
                // The user dismissed the picker, so the flow stops and the page's loading
                // indicator is cleared, if the page defines the hook.
                googleNav.resetForRetry()
                runOnUiThread {
                    webView.evaluateJavascript("if(window.__resetGoogleLoading) window.__resetGoogleLoading();", null)
                }
                return@launch
            } catch (_: Exception) {
            }
            // Reached when the first attempt threw anything other than cancellation or returned no
            // Google ID token.
            try {
                // 2) Fallback Identity API con todas las cuentas.
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(webClientId)
                    .setAutoSelectEnabled(false)
                    .build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()
                if (takeGoogleIdToken(cm, request)) return@launch
            } catch (_: GetCredentialCancellationException) {
                googleNav.resetForRetry()
                runOnUiThread {
                    webView.evaluateJavascript("if(window.__resetGoogleLoading) window.__resetGoogleLoading();", null)
                }
                return@launch
            } catch (_: Exception) {
                // Any non-cancellation failure here ends in in-page sign-in, as does a non-Google
                // credential below.
                loadGoogleInWebView()
                return@launch
            }
            loadGoogleInWebView()
        }
    }

    /** @return true si se obtuvo un ID token de Google y se pasó a la página */
    private suspend fun takeGoogleIdToken(
        cm: CredentialManager,
        request: GetCredentialRequest,
    ): Boolean {
        // Suspends while the system account UI is shown. Cancellation and other failures are
        // thrown and handled by the caller's catch blocks.
        val result = cm.getCredential(
            context = this@MainActivity,
            request = request,
        )
        val credential = result.credential
        // Only a CustomCredential of the Google ID-token type is accepted. Any other credential
        // makes this return false.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
            // The token is handed to the page before the gate is reset.
            injectGoogleIdToken(googleCred.idToken)
            googleNav.resetForRetry()
            return true
        }
        return false
    }

    private fun injectGoogleIdToken(idToken: String) {
        // JSONObject.quote wraps the token in double quotes and escapes it, so it is embedded as a
        // JavaScript string literal. The fetch path is relative, so it resolves against whatever
        // page is loaded. On an ok reply with a redirect the page navigates there. Otherwise it
        // goes to /registro or /login with an error parameter. For example, on a path containing
        // "registro" with no error field, it goes to "/registro?error=google_failed".
        val js = """
            fetch("/api/auth/google/id-token",{
              method:"POST",
              headers:{"Content-Type":"application/json"},
              credentials:"include",
              body:JSON.stringify({idToken:${JSONObject.quote(idToken)},next:"/app/abrir"})
            }).then(function(r){
              return r.json().then(function(d){ return {ok:r.ok,d:d}; });
            }).then(function(x){
              if(x.ok && x.d.redirect){
                location.href = x.d.redirect;
              } else {
                if(window.__resetGoogleLoading) { window.__resetGoogleLoading(); }
                var p = location.pathname.indexOf("registro") !== -1 ? "/registro" : "/login";
                location.href = p + "?error=" + encodeURIComponent(x.d.error || "google_failed");
              }
            }).catch(function(){
              if(window.__resetGoogleLoading) { window.__resetGoogleLoading(); }
              var p = location.pathname.indexOf("registro") !== -1 ? "/registro" : "/login";
              location.href = p + "?error=google_failed";
            });
        """.trimIndent()
        // Runs in the current page, with no result callback. Success or failure is handled
        // entirely by the script's own navigation.
        webView.evaluateJavascript(js, null)
    }

    private fun loadGoogleInWebView() {
        // With no fallback URL from the page, the gate is reset and nothing is loaded.
        val url = googleFallbackUrl ?: run {
            googleNav.resetForRetry()
            return
        }
        // Called before loadUrl, so the gate's state is already set when this navigation starts.
        googleNav.allowWebFallback()
        webView.loadUrl(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list in the same bundle that onCreate passes to
        // restoreState.
        webView.saveState(outState)
    }
    /**
     * The WebView is paused before the activity and resumed after it, and it is destroyed before
     * the activity's own teardown.
     */
    override fun onPause() { webView.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); webView.onResume() }
    override fun onDestroy() { webView.destroy(); super.onDestroy() }

    /**
     * Returns a new client on each call. onCreate calls it once.
     */
    private fun chromeClient() = object : WebChromeClient() {
        // Anything that does not ask for video capture is denied outright, and requests that fail
        // the origin test below are denied too. Otherwise the request is granted immediately if
        // CAMERA is already held, or parked while the runtime permission is requested.
        override fun onPermissionRequest(request: PermissionRequest) {
            val requested = request.resources
            if (!requested.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                request.deny(); return
            }
            val expected = AppWebShell.originHost()
            val origin = request.origin.host
            // Se aceptan también hosts `*.vercel.app`.
            val vercelPreview = origin?.endsWith(".vercel.app") == true
            val originOk = expected.isEmpty() ||
                origin == null ||
                origin.equals(expected, ignoreCase = true) ||
                vercelPreview
            if (!originOk) { request.deny(); return }
            val granted = ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // Grants every listed resource, which may include audio alongside video.
                request.grant(request.resources)
            } else {
                // Answered later by the askCamera result callback.
                pendingCameraRequest = request
                askCamera.launch(Manifest.permission.CAMERA)
            }
        }

        override fun onShowFileChooser(
            view: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // A callback still waiting from an earlier chooser is answered with null before it is
            // replaced, so no request is left unanswered.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            // fileChooserParams is not consulted. The picker always offers images, with multiple
            // selection.
            pickImages.launch("image/*")
            return true
        }

        // Gives window.open and target links a popup WebView that is never attached to the layout.
        // Its first navigation decides its fate: blob and data URLs are swallowed, and any other
        // URL is handed to an external viewer and the popup is released.
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean {
            // Returning false tells the WebView no window was created.
            if (resultMsg == null) return false
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
            val popup = WebView(this@MainActivity).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val uri = request.url
                        when (uri.scheme) {
                            "blob", "data" -> return true
                            else -> {
                                try {
                                    // Failures are ignored, for example when no app handles the
                                    // URI.
                                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } catch (_: Throwable) {
                                }
                                // The popup has handed its page out and is never shown: release it.
                                webView.post { v.destroy() }
                                return true
                            }
                        }
                    }
                }
            }
            // Assigning the transport's WebView and sending the message completes the creation the
            // page asked for.
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }
    }

    /**
     * Initialized at construction, so it already exists when onCreate passes it to attach. Every
     * method accepts raw base64 or a data URL. Text up to the first comma is dropped, so
     * "data:image/png;base64,AAAA" becomes "AAAA".
     */
    private val fileHandler = object : NativeFileHandler {
        // Writes the APK to cache/docs and serves it through FileProvider. If the app may not
        // request package installs, it opens that settings screen and stops; otherwise it launches
        // the package installer with read access to the file.
        override fun installApk(base64Data: String, fileName: String) {
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    val decoded = if (base64Data.contains(",")) {
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    // Malformed base64 throws, and the outer catch shows "Error al preparar
                    // actualización".
                    val bytes = android.util.Base64.decode(decoded.trim(), android.util.Base64.DEFAULT)
                    // Sin separadores de ruta: el archivo queda dentro de "docs".
                    val cleanName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    // For example, "my app v2" becomes "my_app_v2" and then "my_app_v2.apk". A
                    // name already ending in ".APK" is kept as it is.
                    val safeName = if (cleanName.endsWith(".apk", ignoreCase = true)) cleanName else "$cleanName.apk"
                    
                    val docsDir = File(cacheDir, "docs")
                    docsDir.mkdirs()
                    // A later file with the same name overwrites this one. installApk, openFile
                    // and shareFile all write into this directory.
                    val file = File(docsDir, safeName)
                    file.writeBytes(bytes)

                    // The authority must match a provider declared for this package, and the file
                    // must lie under a path that provider exposes; otherwise getUriForFile throws.
                    val apkUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${packageName}.fileprovider",
                        file
                    )

                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        if (!packageManager.canRequestPackageInstalls()) {
                            try {
                                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                intent.data = android.net.Uri.parse("package:$packageName")
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                                android.widget.Toast.makeText(this@MainActivity, "Permite 'Instalar apps desconocidas' para continuar la actualización", android.widget.Toast.LENGTH_LONG).show()
                            } catch (e: Exception) {
                            }
                            // Leaves only the withContext block. No install is started, so the
                            // page has to trigger the update again after the user allows installs.
                            return@withContext
                        }

                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(apkUri, "application/vnd.android.package-archive")
                            // The clip data carries the URI so the grant flags apply to it when
                            // the intent is launched.
                            clipData = android.content.ClipData.newRawUri("", apkUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        
                        // Also grants the URI directly to every package that can handle the
                        // intent.
                        val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (r in resInfoList) {
                            val packageName = r.activityInfo.packageName
                            grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }

                        try {
                            startActivity(intent)
                        } catch (ex: Exception) {
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                "Error al abrir instalador: ${ex.localizedMessage}",
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "Error al preparar actualización: ${e.localizedMessage}",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }

        // The name is sanitized first, for example "report 1.pdf" becomes "report_1.pdf". APKs,
        // detected by MIME type or by extension, go to installApk instead. Anything else is
        // written, exposed and offered through a chooser.
        override fun openFile(base64Data: String, mimeType: String, fileName: String) {
            val safeName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            if (mimeType == "application/vnd.android.package-archive" || safeName.endsWith(".apk", ignoreCase = true)) {
                // installApk sanitizes again, which leaves an already clean name unchanged.
                installApk(base64Data, safeName)
                return
            }
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    val decoded = if (base64Data.contains(",")) {
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    val bytes = android.util.Base64.decode(decoded.trim(), android.util.Base64.DEFAULT)

                    val docsDir = File(cacheDir, "docs")
                    docsDir.mkdirs()
                    val file = File(docsDir, safeName)
                    file.writeBytes(bytes)

                    val fileUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${packageName}.fileprovider",
                        file
                    )

                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(fileUri, mimeType)
                        clipData = android.content.ClipData.newRawUri("", fileUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    
                    val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (r in resInfoList) {
                        val packageName = r.activityInfo.packageName
                        grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }

                    // The chooser gets its own clip data and flags, because the grant has to be on
                    // the intent that is actually started.
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        try {
                            val chooser = Intent.createChooser(intent, "Abrir documento")
                            chooser.clipData = android.content.ClipData.newRawUri("", fileUri)
                            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(chooser)
                        } catch (e: android.content.ActivityNotFoundException) {
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                "No hay una aplicación instalada para abrir este archivo ($fileName)",
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "Error al abrir archivo: ${e.localizedMessage}",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }

        // Saves into the shared Downloads folder. Before Android 10 it writes straight to the
        // public directory and asks the media scanner to index the file. From Android 10 on it
        // inserts a MediaStore Downloads entry, writes through the resolver and then publishes the
        // entry.
        override fun downloadFile(base64Data: String, mimeType: String, fileName: String) {
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    val decoded = if (base64Data.contains(",")) {
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    val bytes = android.util.Base64.decode(decoded.trim(), android.util.Base64.DEFAULT)
                    val safeName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                        downloadsDir.mkdirs()
                        val file = File(downloadsDir, safeName)
                        file.writeBytes(bytes)
                        // Indexes the new file so it appears in the media store. No completion
                        // callback is used.
                        android.media.MediaScannerConnection.scanFile(
                            this@MainActivity,
                            arrayOf(file.absolutePath),
                            arrayOf(mimeType),
                            null
                        )
                    } else {
                        val resolver = contentResolver
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType)
                            // IS_PENDING=1 keeps the entry hidden from other apps while its bytes
                            // are being written.
                            put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        val collection = android.provider.MediaStore.Downloads.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        val uri = resolver.insert(collection, values)
                        if (uri != null) {
                            resolver.openOutputStream(uri)?.use { output ->
                                output.write(bytes)
                            }
                            values.clear()
                            // Clearing IS_PENDING publishes the finished file.
                            values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                            resolver.update(uri, values, null, null)
                        }
                    }
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "Descargado en Descargas: $safeName",
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "Error al descargar: ${e.localizedMessage}",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }

        // Writes the file to cache/docs and sends it with ACTION_SEND through a chooser.
        // Recipients get read access only, granted on both the send intent and the chooser. Any
        // failure, including one while starting the chooser, ends in the "Error al compartir"
        // toast.
        override fun shareFile(base64Data: String, mimeType: String, fileName: String) {
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    val decoded = if (base64Data.contains(",")) {
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    val bytes = android.util.Base64.decode(decoded.trim(), android.util.Base64.DEFAULT)
                    val safeName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")

                    val docsDir = File(cacheDir, "docs")
                    docsDir.mkdirs()
                    val file = File(docsDir, safeName)
                    file.writeBytes(bytes)

                    val fileUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${packageName}.fileprovider",
                        file
                    )

                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                        clipData = android.content.ClipData.newRawUri("", fileUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val resInfoList = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (r in resInfoList) {
                        val packageName = r.activityInfo.packageName
                        grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        val chooser = Intent.createChooser(sendIntent, "Compartir documento")
                        chooser.clipData = android.content.ClipData.newRawUri("", fileUri)
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(chooser)
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "Error al compartir: ${e.localizedMessage}",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }
}
