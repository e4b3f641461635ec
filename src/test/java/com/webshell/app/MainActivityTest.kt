/*
 * Drives MainActivity under Robolectric against local TestServers. At startup the activity asks
 * the cached domain's lookup endpoint for a domain, loads the site it names and saves it. A probe
 * that fails shows the load_failed dialog, whose positive button retries. The web view client's
 * callbacks are fired by hand to check error handling, splash hiding, the notification permission
 * request and the pending deep link.
 */
package com.webshell.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Fires the page start and finish callbacks in the order a real load would, since the tests
     * only watch lastLoadedUrl.
     */
    private fun MainActivity.finishPage(url: String) {
        webView.webViewClient.onPageStarted(webView, url, null)
        webView.webViewClient.onPageFinished(webView, url)
    }

    /**
     * A connection error to hand to onReceivedError; only its code and description are given.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "refused"
    }

    @Test
    fun startAsksTheLookupThroughTheCachedDomainAndLoadsTheDomainItNames() {
        TestServer().use { lookup ->
            TestServer().use { site ->
                lookup.route("/api/domains.json", """["${site.url}/"]""")
                site.route("/")
                // Only the lookup server is cached, so the site can be reached only through the
                // domains list it serves.
                app.prefs.savePrimaryDomain(lookup.url)

                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                runMainLooperUntil { shadowOf(activity.webView).lastLoadedUrl != null }

                assertEquals(site.url, shadowOf(activity.webView).lastLoadedUrl)
                assertEquals(site.url, app.prefs.getPrimaryDomain())
                // The cached API urls end up as exactly the one domain the lookup named.
                assertEquals(listOf(site.url), app.prefs.getCachedApiUrls())
            }
        }
    }

    @Test
    fun noUsableDomainTellsTheUserAndTheRetryLoadsTheDomainOnceItAnswers() {
        TestServer().use { site ->
            site.route("/", status = 503)
            app.prefs.savePrimaryDomain(site.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            runMainLooperUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(activity.getString(R.string.load_failed), shadowOf(dialog).message)
            assertTrue("the cached domain was probed", "/" in site.requests)
            assertNull(shadowOf(activity.webView).lastLoadedUrl)

            // The root now answers 200, so the retry started by the dialog's positive button finds
            // the domain and loads it.
            site.route("/")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            runMainLooperUntil { shadowOf(activity.webView).lastLoadedUrl != null }
            assertEquals(site.url, shadowOf(activity.webView).lastLoadedUrl)
        }
    }

    @Test
    fun mainFrameErrorBeforeTheSplashHidesOffersTheRetryAndASubResourceErrorDoesNot() {
        TestServer().use { site ->
            val activity = startOn(site)
            // An error from a sub-resource (mainFrame false) must not offer the retry.
            activity.webView.webViewClient.onReceivedError(activity.webView, request("http://127.0.0.1/", mainFrame = false), error)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())

            // A main frame error before the splash hides sets loadFailed and shows the retry
            // dialog.
            activity.webView.webViewClient.onReceivedError(activity.webView, request("http://127.0.0.1/"), error)
            assertTrue(activity.loadFailed)
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        }
    }

    @Test
    fun pageFinishedHidesTheSplashAsksForNotificationsAndOpensThePendingPathOnce() {
        TestServer().use { site ->
            val activity = startOn(site, Intent(Intent.ACTION_VIEW, Uri.parse("/promo?id=7")))
            activity.finishPage(site.url)

            assertTrue(activity.splashHidden)
            // is_first_open turns false once the first page has finished.
            assertFalse(app.prefs.sharedPreferences.getBoolean("is_first_open", true))
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
            assertEquals("${site.url}/promo?id=7", shadowOf(activity.webView).lastLoadedUrl)

            // A second finished page must not open the pending path again, so the last loaded url
            // stays /other.
            activity.webView.loadUrl("${site.url}/other")
            activity.finishPage("${site.url}/other")
            assertEquals("${site.url}/other", shadowOf(activity.webView).lastLoadedUrl)
        }
    }

    @Test
    fun pendingWebUrlOpensAsItIsAndAGrantedPermissionIsNotAskedAgain() {
        // The permission is granted beforehand, so no request for it is expected.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestServer().use { site ->
            val activity = startOn(site, Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")))
            activity.finishPage(site.url)

            assertNull(shadowOf(activity).lastRequestedPermission)
            assertEquals("https://elsewhere.example/x", shadowOf(activity.webView).lastLoadedUrl)
        }
    }

    @Test
    fun nothingHappensForAboutBlankOrAfterAFailedLoad() {
        TestServer().use { site ->
            val activity = startOn(site)
            // A finished about:blank page does not count as a loaded page.
            activity.webView.webViewClient.onPageFinished(activity.webView, "about:blank")
            assertFalse(activity.splashHidden)

            // With loadFailed set, a finished page neither hides the splash nor clears
            // is_first_open.
            activity.loadFailed = true
            activity.webView.webViewClient.onPageFinished(activity.webView, site.url)
            assertFalse(activity.splashHidden)
            assertTrue(app.prefs.sharedPreferences.getBoolean("is_first_open", true))
        }
    }
}
