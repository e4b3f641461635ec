package app.cdn

import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** URL helpers shared by the link policy, the WebView clients and the domain resolver. */
object DeepLinkUtils {
    @JvmStatic
    fun isWebUrl(url: String): Boolean = schemeOf(url).let { it == "http" || it == "https" }

    /** Lower-case scheme; null when the URL has none. */
    @JvmStatic
    fun schemeOf(url: String): String? = Uri.parse(url.trim()).scheme?.lowercase()

    /** Lower-case host; null when the URL has none. */
    @JvmStatic
    fun hostOf(url: String): String? = Uri.parse(url.trim()).host?.lowercase()?.ifEmpty { null }

    /** A host list entry as a URL: a bare host gets `https://`; null for a blank entry. */
    @JvmStatic
    fun toUrl(entry: String): String? {
        val trimmed = entry.trim().ifEmpty { return null }
        return if ("://" in trimmed) trimmed else "https://$trimmed"
    }

    /** An http or https URL with a host. */
    @JvmStatic
    fun isValidUrl(url: String): Boolean = url.toHttpUrlOrNull() != null

    /**
     * The domains of a lookup answer: a JSON array, or an object holding one. Valid URLs only, trailing `/`
     * trimmed, each once; empty when the text is neither.
     */
    @JvmStatic
    fun parseDomains(text: String): List<String> {
        val json = try {
            JSONTokener(text.trim()).nextValue()
        } catch (e: JSONException) {
            return emptyList()
        }
        val array = when (json) {
            is JSONArray -> json
            is JSONObject -> json.keys().asSequence().map { json.opt(it) }.filterIsInstance<JSONArray>().firstOrNull()
            else -> null
        } ?: return emptyList()
        return (0 until array.length())
            .map { array.optString(it).trim().trimEnd('/') }
            .filter { isValidUrl(it) }
            .distinct()
    }

    /** The URL a pending deep link opens: null for none, a web URL as it is, a path joined to [domain]. */
    @JvmStatic
    fun resolveLink(pending: String?, domain: String?): String? {
        val link = pending?.trim()?.ifEmpty { null } ?: return null
        if (isWebUrl(link)) return link
        if (schemeOf(link) != null || domain == null) return null
        return domain.trimEnd('/') + "/" + link.trimStart('/')
    }
}
