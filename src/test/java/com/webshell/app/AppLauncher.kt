package com.webshell.app

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.system.exitProcess

/**
 * Not a test: start.sh runs it. It does the host's part and no more: starts MainActivity, runs its main looper
 * until a domain is loaded (or the app says none answers), plays the browser engine's page callbacks, and
 * prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView
        runMainLooperUntil { shadowOf(webView).lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() != null }
        val url = shadowOf(webView).lastLoadedUrl
        if (url == null) {
            println("No domain answered: the app shows \"${activity.getString(R.string.load_failed)}\"")
            return
        }
        webView.webViewClient.onPageStarted(webView, url, null)
        webView.webViewClient.onPageFinished(webView, url)
        println("Loaded: $url")
        println("Splash hidden: ${activity.splashHidden}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
