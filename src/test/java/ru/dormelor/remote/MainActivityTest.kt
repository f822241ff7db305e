/*
 * Drives MainActivity under Robolectric against a local HTTP server that serves both the player
 * page and the update files. Each test points the stored player address at that server, grants
 * chosen permissions and builds the activity. It then plays the user's answer to the permission
 * dialog, the page's WebView requests, or background update results flushed onto the main looper.
 */
package ru.dormelor.remote

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val all = arrayOf(RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS)
    /**
     * Port 0 lets the system pick a free port; url is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * url is a var so a test can point later launches at another address before calling launch.
     */
    private var url = "http://127.0.0.1:${server.address.port}/player/"
    /**
     * 999 known bytes; the install test compares the downloaded file against them.
     */
    private val apk = ByteArray(999) { it.toByte() }
    /**
     * The default reply offers versionCode 13, which the same-version test expects not to show the
     * banner; a test may swap in another reply before launching.
     */
    private var update = """{"versionCode":13,"versionName":"1.3","apkUrl":"app.apk"}"""

    @Before
    fun startServer() {
        server.createContext("/player/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".json")) update.toByteArray() else apk
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun launch(vararg granted: String): MainActivity {
        // commit rather than apply, so the address is stored before the activity reads it during
        // setup.
        AppPrefs.prefs(app).edit().putString(AppPrefs.REMOTE_URL, url).commit()
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        // Waits up to about five seconds in 50 ms steps while the looper is idle, giving
        // background threads time to post their results, then runs whatever was queued.
        for (i in 0..100) if (looper.isIdle) Thread.sleep(50)
        looper.idle()
    }

    /**
     * Plays the user's reply to the latest permission dialog. Everything asked is granted except
     * the refused names, and the result codes passed match: -1 for refused, 0 for granted.
     */
    private fun answer(activity: MainActivity, vararg refused: String) {
        val asked = shadowOf(activity).lastRequestedPermission
        val perms = asked.requestedPermissions
        shadowOf(app).grantPermissions(*perms)
        shadowOf(app).denyPermissions(*refused)
        activity.onRequestPermissionsResult(asked.requestCode, perms, perms.map { if (it in refused) -1 else 0 }.toIntArray())
        // Idling runs any work the activity posted in response, such as toasts or page reloads.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun web(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webPlayer))
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A fake page request; granted stays null until the activity answers, and deny records an
     * empty array so refusal and no answer can be told apart.
     */
    private inner class PageRequest(val wanted: Array<String>, val from: String = url) : PermissionRequest() {
        var granted: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { granted = arrayOf() }
    }

    @Test
    fun loadsPlayerWhenPermissionsHeld() {
        val web = launch(*all).findViewById<WebView>(R.id.webPlayer)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
    }

    @Test
    fun asksForPermissionsAndWarnsOfRefusedOnes() {
        val activity = launch()
        assertArrayEquals(all, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Refusing only the microphone still loads the player but warns with a toast.
        answer(activity, RECORD_AUDIO)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Без микрофона"))
        assertEquals(url, web(activity).lastLoadedUrl)

        // Denied before launch so the dialog refuses the camera while the microphone is already
        // held.
        shadowOf(app).denyPermissions(CAMERA)
        answer(launch(RECORD_AUDIO), CAMERA)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Камера не разрешена"))
    }

    @Test
    fun grantsPagePermissionsOnceAndroidAllowsThem() {
        val held = PageRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        val foreign = PageRequest(held.wanted, "http://example.com/")
        // Only the request from the configured player address gets its resources; the foreign
        // origin is denied.
        web(launch(*all)).webChromeClient.apply { onPermissionRequest(held); onPermissionRequest(foreign) }
        assertArrayEquals(held.wanted, held.granted)
        assertArrayEquals(arrayOf(), foreign.granted)

        shadowOf(app).denyPermissions(CAMERA)
        val activity = launch()
        val waiting = PageRequest(held.wanted)
        web(activity).webChromeClient.onPermissionRequest(waiting)
        // With permissions not yet held, the page request is kept unanswered until the Android
        // dialog returns.
        assertNull(waiting.granted)
        answer(activity)
        assertArrayEquals(held.wanted, waiting.granted)

        shadowOf(app).denyPermissions(CAMERA)
        val refused = PageRequest(held.wanted)
        web(activity).webChromeClient.onPermissionRequest(refused)
        answer(activity, CAMERA)
        // When the camera is refused, only the audio resource is granted to the page.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), refused.granted)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val activity = launch(*all)
        web(activity).pushEntryToHistory(url)
        web(activity).pushEntryToHistory(url + "next")
        // The first back press goes back in the WebView history; the second, with no history left
        // to use, finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsProgressWhileLoadingAndToastsOnError() {
        val activity = launch(*all)
        web(activity).webViewClient.onPageStarted(null, url, null)
        assertEquals(View.VISIBLE, activity.shown(R.id.progress))
        // Any load error hides the spinner and shows the connection message.
        web(activity).webViewClient.onReceivedError(null, -2, "", url)
        assertEquals(View.GONE, activity.shown(R.id.progress))
        assertEquals("Нет связи с сервером. Проверьте интернет.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun postsWelcomeOnceAndNotWhileRefused() {
        // The refused notification permission makes the welcome post fail, so no notice appears
        // and the shown flag stays unset.
        answer(launch(), POST_NOTIFICATIONS)
        assertEquals(0, notifications().size)
        // Granting the permission lets the welcome post on the next launch.
        launch(POST_NOTIFICATIONS)
        assertEquals(1, notifications().size)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Once the flag is set, a further launch posts nothing even after the earlier notice was
        // cleared.
        launch()
        assertEquals(0, notifications().size)
    }

    @Test
    fun newerVersionShowsBannerAndNotificationAndInstalls() {
        // versionCode 14 is above the one the same-version test expects to stay hidden, so the
        // banner and the notification should appear.
        update = """{"versionCode":14,"versionName":"1.4","message":"Исправления","apkUrl":"app.apk"}"""
        val activity = launch(*all)
        settle()
        assertEquals(View.VISIBLE, activity.shown(R.id.updateBanner))
        assertEquals("Новая версия 1.4: Исправления", activity.findViewById<TextView>(R.id.updateText).text.toString())
        assertTrue(notifications().any { it.extras.getString("android.text")!!.contains("1.4") })

        // The click starts the download thread; settle lets it finish and post the install intent.
        activity.findViewById<View>(R.id.updateButton).performClick()
        settle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The expected URI combines the fileprovider authority with the provider path the app maps
        // to its cache.
        assertEquals("content://ru.dormelor.remote.fileprovider/updates/update.apk", install.data.toString())
        assertNotEquals(0, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, File(activity.cacheDir, "update.apk").readBytes())
    }

    @Test
    fun sameVersionOrNoServerKeepsBannerHidden() {
        var activity = launch(*all)
        settle()
        assertEquals(View.GONE, activity.shown(R.id.updateBanner))

        // Nothing is expected to listen on port 1, so the update check fails and must leave the
        // banner hidden.
        url = "http://127.0.0.1:1/"
        activity = launch()
        settle()
        assertEquals(View.GONE, activity.shown(R.id.updateBanner))
    }
}
