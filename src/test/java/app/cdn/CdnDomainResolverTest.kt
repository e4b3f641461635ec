/*
 * Robolectric tests of CdnDomainResolver.resolveDomain against four local TestServers, with a
 * fresh resolver per call over the real HTTP client and a separate preferences file. They check
 * that the lookup path is asked on every known candidate and that the returned list replaces the
 * cached one. They also check that the first list entry to answer wins over slow, failing and
 * unreachable ones, and how text and JSON manifests are cache-busted, capped and cached.
 */
package app.cdn

import app.bridge.HttpClientProvider
import com.webshell.app.TestServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CdnDomainResolverTest {
    /**
     * A separate preferences file that the tests write directly to seed cached domains.
     */
    private val prefs = CdnPrefs(RuntimeEnvironment.getApplication().getSharedPreferences("test", 0))
    private val servers = List(4) { TestServer() }
    /**
     * Port 1 on the loopback address, used as a candidate that cannot connect.
     */
    private val dead = "http://127.0.0.1:1"

    @After
    fun stop() = servers.forEach { it.close() }

    /**
     * A new resolver per call, with /lookup as the lookup path and a log callback that discards
     * messages.
     */
    private fun resolve(seeds: List<String>, manifest: String? = null): String? = runBlocking {
        CdnDomainResolver(HttpClientProvider().invoke() as OkHttpClient, prefs, manifest, seeds, "/lookup") {}.resolveDomain()
    }

    @Test
    fun lookupIsAskedThroughEveryCandidateAndKeepsTheConfirmedPrimary() {
        val (primary, cdn, cached, seed) = servers
        servers.forEach { it.route("/") }
        // The seed answers with an object holding the array, and the primary's entry carries a
        // trailing slash.
        seed.route("/lookup", """{"domains": ["${cdn.url}", "${primary.url}/"]}""")
        prefs.savePrimaryDomain(primary.url)
        prefs.saveCdnUrl(cdn.url)
        prefs.saveApiUrls("""["${cached.url}"]""")

        // The saved primary answers and is listed, so it is the one returned.
        assertEquals(primary.url, resolve(listOf(seed.url)))
        // The lookup is asked on all four servers: the primary, the CDN, the cached lookup host
        // and the seed.
        servers.forEach { assertTrue(it.url, "/lookup" in it.requests) }
        // The new list replaces the cached one, in answer order and with the slash trimmed.
        assertEquals(listOf(cdn.url, primary.url), prefs.getCachedApiUrls())
    }

    @Test
    fun firstListEntryThatAnswersWinsOverSlowAndFailingOnes() {
        val (lookup, slow, failing, good) = servers
        // Candidates: one slow by 3 s, one answering 500, the unreachable port, and one that
        // answers; the failing one is also the saved primary.
        lookup.route("/lookup", """["${slow.url}", "${failing.url}", "$dead", "${good.url}"]""")
        slow.route("/", delayMs = 3_000)
        failing.route("/", status = 500)
        good.route("/")
        prefs.savePrimaryDomain(failing.url)

        // Only the answering entry is returned; a saved primary that answers 500 is not kept.
        assertEquals(good.url, resolve(listOf(lookup.url)))
    }

    @Test
    fun textManifestIsCacheBustedCappedAndItsFirstEntrySavedWhenNoneAnswers() {
        val site = servers[0]
        // 25 entries behind a byte order mark, a # comment line and a blank line, followed by d1
        // again without its slash.
        val entries = (1..25).joinToString("\n") { "${site.url}/d$it/" }
        site.route("/manifest", "\uFEFF# backup domains\n\n$entries\n${site.url}/d1\n")

        // Neither the unreachable seed nor any manifest entry answers, so the result is null.
        assertNull(resolve(listOf(dead), "${site.url}/manifest?v=1"))
        // The manifest URL keeps its query and gets &_ts= appended to it.
        assertTrue(site.requests.any { it.startsWith("/manifest?v=1&_ts=") })
        // Only the first 20 entries, d1 to d20, are probed.
        assertEquals((1..20).map { "/d$it" }.toSet(), site.requests.filter { it.startsWith("/d") }.toSet())
        // With no answer, the first entry is still cached, with its slash trimmed.
        assertEquals("${site.url}/d1", prefs.getCachedCdnUrl())
    }

    @Test
    fun jsonManifestEntryThatAnswersIsUsedAndSaved() {
        val (cdn, good) = servers
        // A JSON array behind a byte order mark: the unreachable entry fails and the second one
        // answers.
        cdn.route("/manifest", "\uFEFF[\"$dead\", \"${good.url}\"]")
        good.route("/")

        assertEquals(good.url, resolve(listOf(dead), "${cdn.url}/manifest"))
        // Here the cached CDN URL is the entry that answered, not the first entry.
        assertEquals(good.url, prefs.getCachedCdnUrl())
    }
}
