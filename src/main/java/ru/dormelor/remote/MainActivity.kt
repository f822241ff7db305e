/*
 * Hosts a remote web player in a WebView and connects the page's media-capture requests to Android
 * runtime permissions. At startup it asks for microphone, camera and, on Android 13+, notification
 * permissions. The player page loads once that round ends: at once when nothing is missing,
 * otherwise from the launcher callback. A page permission request waits in pendingWebPermission
 * until the matching Android permissions exist, and is then granted from the callback, from
 * requestRuntimePermissions or on resume. Alongside this, an update check may show a banner whose
 * button starts download and install.
 */
package ru.dormelor.remote

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var updateBanner: LinearLayout
    private lateinit var updateText: TextView
    private lateinit var updateButton: Button

    /**
     * Holds at most one WebView permission request awaiting Android permissions; a newer request
     * overwrites it, and cancellation or any grantWeb call clears it.
     */
    private var pendingWebPermission: PermissionRequest? = null
    /**
     * Set in loadPlayer before the page has actually loaded, so repeated permission rounds never
     * reload the player; onPageFinished sets it too.
     */
    private var pageLoaded = false
    private var pendingUpdate: AppUpdateInfo? = null

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val micOk = result[Manifest.permission.RECORD_AUDIO] == true ||
            hasPermission(Manifest.permission.RECORD_AUDIO)
        val camOk = result[Manifest.permission.CAMERA] == true ||
            hasPermission(Manifest.permission.CAMERA)

        // An empty result map carries no answers, so the checked path is used; otherwise grantWeb
        // runs and itself filters resources by what Android now allows.
        if (result.isEmpty()) grantPendingWebIfPossible() else pendingWebPermission?.let { grantWeb(it) }
        AppNotifications.showWelcomeOnce(this)

        // The microphone warning takes priority; the camera warning appears only when the
        // microphone is granted.
        if (!micOk) {
            Toast.makeText(
                this,
                "Без микрофона голос и запись недоступны. Включите в настройках приложения.",
                Toast.LENGTH_LONG
            ).show()
        } else if (!camOk) {
            Toast.makeText(
                this,
                "Камера не разрешена — видеозапись будет без видео.",
                Toast.LENGTH_LONG
            ).show()
        }
        // The player loads whatever the user chose, so denial still leaves the page usable.
        if (!pageLoaded) loadPlayer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.webPlayer)
        progress = findViewById(R.id.progress)
        updateBanner = findViewById(R.id.updateBanner)
        updateText = findViewById(R.id.updateText)
        updateButton = findViewById(R.id.updateButton)

        AppNotifications.ensureChannel(this)
        setupWebView()

        updateButton.setOnClickListener {
            // A click does nothing until the update check has stored a result.
            val u = pendingUpdate ?: return@setOnClickListener
            UpdateChecker.downloadAndInstall(this, u)
        }

        // Back walks the WebView history first and closes the activity only when there is no
        // history left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // Runs after setupWebView so the page's permission callbacks are in place before the
        // player loads.
        requestRuntimePermissions()

        // A null result means no update, and the banner stays hidden.
        UpdateChecker.checkAsync(this) { update ->
            if (update == null) return@checkAsync
            pendingUpdate = update
            updateText.text = "Новая версия ${update.versionName}: ${update.message}"
            updateBanner.visibility = View.VISIBLE
            AppNotifications.showUpdateAvailable(this, update.versionName)
        }
    }

    private fun setupWebView() {
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a marker to the default user agent, keeping the platform part intact.
            userAgentString = userAgentString + " DormeLorPlayer/1.3"
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            loadWithOverviewMode = true
            useWideViewPort = true
            // The safeBrowsingEnabled setting exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Handled on the UI thread because pendingWebPermission and the permission
                // launcher are used from here.
                runOnUiThread {
                    if (request == null) return@runOnUiThread
                    pendingWebPermission = request
                    when {
                        // When Android permissions are missing, the request stays pending and the
                        // launcher callback grants it later.
                        androidPermsReadyFor(request) -> grantWeb(request)
                        else -> requestRuntimePermissions()
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                pendingWebPermission = null
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                pageLoaded = true
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                progress.visibility = View.GONE
                Toast.makeText(
                    this@MainActivity,
                    "Нет связи с сервером. Проверьте интернет.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * On API 33 and above this returns three permissions; below that, only RECORD_AUDIO and
     * CAMERA.
     */
    private fun neededPermissions(): Array<String> {
        val list = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return list.toTypedArray()
    }

    private fun hasPermission(name: String): Boolean =
        ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED

    /**
     * Empty when every needed permission is granted, which lets requestRuntimePermissions skip the
     * system dialog.
     */
    private fun missingPermissions(): Array<String> =
        neededPermissions().filter { !hasPermission(it) }.toTypedArray()

    private fun requestRuntimePermissions() {
        val missing = missingPermissions()
        // With nothing to ask, this runs the same follow-up steps the launcher callback would.
        if (missing.isEmpty()) {
            AppNotifications.showWelcomeOnce(this)
            if (!pageLoaded) loadPlayer()
            grantPendingWebIfPossible()
            return
        }
        permissionLauncher.launch(missing)
    }

    private fun loadPlayer() {
        pageLoaded = true
        web.loadUrl(AppPrefs.remoteUrl(this))
    }

    /** Проверяет, что для запрошенных WebView ресурсов уже выданы Android-разрешения */
    private fun androidPermsReadyFor(request: PermissionRequest): Boolean {
        // A request with null resources counts as ready, and resources other than audio or video
        // capture never block.
        val resources = request.resources ?: return true
        for (res in resources) {
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) return false
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    if (!hasPermission(Manifest.permission.CAMERA)) return false
            }
        }
        return true
    }

    private fun grantPendingWebIfPossible() {
        val req = pendingWebPermission ?: return
        if (androidPermsReadyFor(req)) grantWeb(req)
    }

    private fun grantWeb(request: PermissionRequest) {
        try {
            // Resources are kept only when the requesting origin's host equals the host of the
            // configured remote URL; any other origin gets an empty list and is denied.
            val requested = if (request.origin?.host == Uri.parse(AppPrefs.remoteUrl(this)).host) request.resources ?: arrayOf() else arrayOf()
            // For example, if the page asks for audio and video but only RECORD_AUDIO is granted,
            // just audio capture is granted; an empty filtered list leads to deny.
            val allowed = requested.filter { res ->
                when (res) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        hasPermission(Manifest.permission.RECORD_AUDIO)
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        hasPermission(Manifest.permission.CAMERA)
                    PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> true
                    else -> true
                }
            }.toTypedArray()
            if (allowed.isNotEmpty()) request.grant(allowed) else request.deny()
        } catch (_: Exception) {
            try {
                request.deny()
            } catch (_: Exception) {
            }
        } finally {
            // Runs on every path, so a handled request is never retried.
            pendingWebPermission = null
        }
    }

    override fun onPause() {
        // The WebView is paused before the activity's own pause handling.
        web.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Picks up permissions the user may have enabled in system settings while the activity was
        // in the background.
        grantPendingWebIfPossible()
    }

    override fun onDestroy() {
        // Releases the WebView's native resources before the activity is torn down.
        web.destroy()
        super.onDestroy()
    }
}
