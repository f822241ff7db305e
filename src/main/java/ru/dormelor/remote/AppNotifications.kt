/*
 * Posts the app's notifications on one shared channel. The welcome notice is retried until one
 * post succeeds, with success recorded in the app settings. The update notice opens MainActivity
 * when tapped. Both go through post, which gives up without the notification permission on Android
 * 13 and later.
 */
package ru.dormelor.remote

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object AppNotifications {
    private const val CHANNEL = "main"

    /**
     * On Android 8 and later, posts only appear once this channel exists, so this must run before
     * post.
     */
    fun ensureChannel(context: Context) = NotificationManagerCompat.from(context).createNotificationChannel(
        NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Плеер").build()
    )

    fun showWelcomeOnce(context: Context) {
        val prefs = AppPrefs.prefs(context)
        // The flag is set only when post reports success, so a refused permission leaves it unset
        // and the welcome is tried again on the next call.
        if (!prefs.getBoolean("welcome_shown", false) && post(context, 1, "Добро пожаловать!", "Плеер готов к работе.", null)) {
            prefs.edit().putBoolean("welcome_shown", true).apply()
        }
    }

    fun showUpdateAvailable(context: Context, versionName: String) {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        post(context, 2, "Доступно обновление", "Новая версия $versionName", open)
    }

    /**
     * The ids are fixed, so a second post with the same id replaces the notice already shown.
     */
    private fun post(context: Context, id: Int, title: String, text: String, open: PendingIntent?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        NotificationManagerCompat.from(context).notify(
            id, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).build()
        )
        return true
    }
}
