/*
 * Fetches the themes JSON on a new thread and fills AppManager.PACKAGE and CLASS. It then posts
 * onLoaded with the themes and download count, or onError on any exception, back to the UI thread.
 */
package com.custom.theme

import org.json.JSONObject
import java.net.URL

object ThemeManager {
    fun load(manager: AppManager) {
        val url = manager.activity.getString(R.string.themes_url)
        Thread {
            try {
                val json = JSONObject(URL(url).readText())
                val array = json.getJSONArray("themes")
                val themes = List(array.length()) {
                    array.getJSONObject(it).run { Theme(getString("name"), getString("image"), getString("package")) }
                }
                val count = json.getInt("dl_count")
                // PACKAGE is written before "class" is read, so a missing "class" key still leaves
                // the new PACKAGE set when onError runs.
                AppManager.PACKAGE = json.getString("package")
                AppManager.CLASS = json.getString("class")
                manager.activity.runOnUiThread { manager.onLoaded(themes, count) }
            } catch (e: Exception) {
                manager.activity.runOnUiThread { manager.onError() }
            }
        }.start()
    }
}
