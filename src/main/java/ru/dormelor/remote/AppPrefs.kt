/*
 * Holds the app's private settings file and the player address read from it, with a built-in
 * default.
 */
package ru.dormelor.remote

import android.content.Context

object AppPrefs {
    const val REMOTE_URL = "remote_url"

    fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Адрес веб-плеера */
    fun remoteUrl(context: Context): String = prefs(context).getString(REMOTE_URL, null) ?: "https://remote.dormelor.ru/"
}
