package app.cdn

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Resolve which API domain is currently usable.
 *
 * Resolution order:
 *   1. Domain-lookup service — ask the candidate domains for a domain list,
 *      persist it, and probe the returned domains.
 *   2. CDN manifest — an independent URL holding a list of backup API
 *      domains, persisted as a separate cache domain.
 *   3. Cached primary + the rest of every persisted list.
 *   4. The seed domains themselves, so a fresh install (nothing cached yet)
 *      still has somewhere to start.
 */
internal class CdnDomainResolver(
    private val baseClient: OkHttpClient,
    private val prefs: CdnPrefs,
    private val manifestUrl: String?,
    private val fallbackDomains: List<String>,
    private val suffix: String,
    private val logger: (String) -> Unit,
) {

    private val clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Client for reachability probes: the same as [baseClient], but with a
     * fixed call timeout of [DEFAULT_PROBE_TIMEOUT_MS].
     */
    private val probeClient: OkHttpClient = baseClient.newBuilder()
        .callTimeout(
            DEFAULT_PROBE_TIMEOUT_MS,
            TimeUnit.MILLISECONDS,
        )
        .build()

    /**
     * Fetch the domain list from the lookup service. Reads the full response
     * (not just the status) — the domain list is the entire point of the
     * call, unlike a pure reachability probe where the body is irrelevant.
     */
    suspend fun fetchDomainList(base: String): List<String>? {
        val body = httpGet(baseClient, base + suffix, readBody = true) ?: return null
        // An empty list counts as a miss, so the next candidate is tried.
        return DeepLinkUtils.parseDomains(body).ifEmpty { null }
    }

    /**
     * Fetch and parse the CDN-hosted backup domain manifest.
     *
     * The fetch stays out of OkHttp's cache, and the URL itself is cache-busted
     * with a per-call timestamp query param, so caches along the way don't
     * serve a stale manifest. The manifest is either JSON or plain text with
     * one entry per line; at most 20 domains are kept.
     */
    suspend fun fetchManifest(url: String): List<String> {
        val bust = "_ts=${clock()}"
        val separator = if ('?' in url) "&" else "?"
        val busted = "$url$separator$bust"

        val body = httpGet(baseClient, busted, readBody = true) ?: return emptyList()
        // A leading byte-order mark would make the JSON check below fail, so it is stripped first.
        val clean = body.removePrefix("\uFEFF").trim()
        val domains = if (clean.startsWith("[") || clean.startsWith("{")) {
            DeepLinkUtils.parseDomains(clean)
        } else {
            clean.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { it.trimEnd('/').ifEmpty { null } }
                .filter { DeepLinkUtils.isValidUrl(it) }
                .distinct()
                .toList()
        }
        // The cap applies after de-duplication in the plain-text branch.
        return domains.take(20)
    }

    /**
     * Null on an invalid URL or a transport/HTTP failure, `""` on a 2xx when
     * [readBody] is false, the body text on a 2xx when [readBody] is true.
     *
     * [readBody]: the body has to be read here, while the response is still
     * open — it is closed before this returns.
     */
    suspend fun httpGet(
        client: OkHttpClient,
        url: String,
        readBody: Boolean,
    ): String? {
        if (!DeepLinkUtils.isValidUrl(url)) return null
        val request = try {
            Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .get()
                .build()
        } catch (e: IllegalArgumentException) {
            // The builder rejects URLs it cannot parse; that counts as a failed fetch, not a
            // crash.
            return null
        }

        return try {
            client.newCall(request).executeSuspend().use { response ->
                if (response.code !in 200..299) return@use null
                // An empty string still marks success, so callers can tell a 2xx from a failure
                // (null).
                if (readBody) response.body.string() else ""
            }
        } catch (t: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw t
        } catch (t: Exception) {
            logger("GET $url failed: ${t.javaClass.simpleName}")
            null
        }
    }

    suspend fun isDomainUsable(base: String): Boolean =
        httpGet(probeClient, base, readBody = false) != null

    /**
     * Priority is primary, CDN URL, cached API list, then seeds; distinct keeps the first
     * occurrence, so that order holds.
     */
    private fun candidateDomains(): List<String> =
        (listOfNotNull(prefs.getPrimaryDomain(), prefs.getCachedCdnUrl()) + prefs.getCachedApiUrls() + fallbackDomains)
            .distinct()

    suspend fun resolveDomain(): String? {
        // 1. Domain-lookup service, asked through every known candidate.
        val lookupCache = candidateDomains()
        logger("Lookup pool: $lookupCache")
        val apiUrls = lookupCache.firstNonNullAsync { base -> fetchDomainList(base) }

        if (apiUrls != null) {
            logger("Lookup returned: $apiUrls")
            // Saved before probing, so the list stays in the cache even if none of it answers now.
            prefs.saveApiUrls(JSONArray(apiUrls).toString())

            // Prefer the already-cached primary if the new list confirms it and
            // it is still reachable.
            val cached = prefs.getPrimaryDomain()
            // Matching uses normalized forms; an entry that fails to normalize never confirms the
            // cached primary.
            if (cached != null && apiUrls.any { base -> base.normalized()?.let { it == cached.normalized() } == true } && isDomainUsable(cached)) {
                return cached
            }
            apiUrls.firstNonNullAsync { base -> if (isDomainUsable(base)) base else null }
                ?.let { return it }
        }

        // 2. CDN manifest — an independent source of backup domains.
        val manifestDomains = manifestUrl?.takeIf { it.isNotBlank() }?.let { fetchManifest(it) }.orEmpty()
        if (manifestDomains.isNotEmpty()) {
            logger("CDN returned: $manifestDomains")
            val cdnDomain = manifestDomains.firstNonNullAsync { base ->
                if (isDomainUsable(base)) base else null
            }

            // Even when nothing answered, the first manifest entry is saved so later candidate
            // pools include it.
            prefs.saveCdnUrl(cdnDomain ?: manifestDomains.first())
            cdnDomain?.let { return it }
        }

        // 3+4. Last resort — cache fallbacks, then the compiled-in seed domains
        //      themselves, in case nothing has ever been persisted yet (fresh
        //      install, app data cleared).
        val fallbackCache = candidateDomains()
        logger("Fallback probing: $fallbackCache")
        return fallbackCache.firstNonNullAsync { base -> if (isDomainUsable(base)) base else null }
            .also { if (it == null) logger("No usable domain (remote + cache all failed)") }
    }

    private companion object {
        /** Call timeout of [probeClient]. */
        const val DEFAULT_PROBE_TIMEOUT_MS = 8_000L
    }
}
