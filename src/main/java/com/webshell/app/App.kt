/*
 * Application that builds the app's settings from resources and opens the app_prefs preferences
 * file, both once in onCreate; other components reach them through App.from.
 */
package com.webshell.app

import android.app.Application
import android.content.Context
import app.bridge.AppConfig
import app.cdn.CdnPrefs

class App : Application() {
    lateinit var config: AppConfig
    lateinit var prefs: CdnPrefs

    @JvmField
    var pushEnabled = false

    override fun onCreate() {
        super.onCreate()
        // A blank pixel id is stored as null.
        config = AppConfig(
            ch = getString(R.string.ch),
            pixelId = getString(R.string.pixel_id).ifBlank { null },
            extraHosts = resources.getStringArray(R.array.extra_hosts).toList(),
            seedDomains = resources.getStringArray(R.array.seed_domains).toList(),
            manifestUrl = getString(R.string.manifest_url),
            lookupPath = getString(R.string.lookup_path),
        )
        prefs = CdnPrefs(getSharedPreferences("app_prefs", MODE_PRIVATE))
        pushEnabled = resources.getBoolean(R.bool.push_enabled)
    }

    companion object {
        /**
         * The cast throws unless this class is the app's Application class.
         */
        fun from(context: Context): App = context.applicationContext as App
    }
}
