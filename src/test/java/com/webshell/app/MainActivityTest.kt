package com.webshell.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun startAsksTheLookupThroughTheCachedDomainAndLoadsTheDomainItNames() {
        TestServer().use { lookup ->
            TestServer().use { site ->
                lookup.route("/api/domains.json", """["${site.url}/"]""")
                site.route("/")
                app.prefs.savePrimaryDomain(lookup.url)

                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                runMainLooperUntil { shadowOf(activity.webView).lastLoadedUrl != null }

                assertEquals(site.url, shadowOf(activity.webView).lastLoadedUrl)
                assertEquals(site.url, app.prefs.getPrimaryDomain())
                assertEquals(listOf(site.url), app.prefs.getCachedApiUrls())
            }
        }
    }
}
