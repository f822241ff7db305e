/*
 * Holds one update offer read from the server's update.json.
 */
package ru.dormelor.remote

data class AppUpdateInfo(val versionCode: Long, val versionName: String, val message: String, val apkUrl: String)
