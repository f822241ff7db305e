/*
 * Checks the player's server for a newer build, then downloads it and opens it for installation.
 * Each call does its network work on a new thread. It hands the result back on the activity's UI
 * thread, so the callback and the toast can touch views.
 */
package ru.dormelor.remote

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

object UpdateChecker {

    fun checkAsync(activity: Activity, callback: (AppUpdateInfo?) -> Unit) {
        thread {
            val update = try {
                // The address is resolved relatively: a base ending in /player/ gives
                // /player/update.json, while a base without the trailing slash loses its last
                // segment.
                val url = URL(URL(AppPrefs.remoteUrl(activity)), "update.json")
                val json = JSONObject(url.readText())
                val installed = PackageInfoCompat.getLongVersionCode(
                    activity.packageManager.getPackageInfo(activity.packageName, 0)
                )
                // A relative apkUrl is resolved against update.json. takeIf keeps the offer only
                // if it is strictly newer: 14 over an installed 13 passes, 13 does not.
                AppUpdateInfo(
                    json.getLong("versionCode"), json.getString("versionName"),
                    json.optString("message"), URL(url, json.getString("apkUrl")).toString()
                ).takeIf { it.versionCode > installed }
            } catch (_: Exception) {
                // Any failure, such as no connection, a missing key or a bad URL, counts as no
                // update.
                null
            }
            activity.runOnUiThread { callback(update) }
        }
    }

    fun downloadAndInstall(activity: Activity, info: AppUpdateInfo) {
        thread {
            try {
                val apk = File(activity.cacheDir, "update.apk")
                // The whole file is read into memory and overwrites any earlier download.
                apk.writeBytes(URL(info.apkUrl).readBytes())
                // The authority must match a FileProvider the app declares; otherwise this throws
                // and the toast below is shown.
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
                activity.runOnUiThread {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
