package app.cdn

import android.content.SharedPreferences

/** The domains the app found and cached, and the app's other stored flags, in one preferences file. */
class CdnPrefs(@JvmField val sharedPreferences: SharedPreferences) {
    /** The domain the app loads. */
    fun getPrimaryDomain(): String? = sharedPreferences.getString(KEY_PRIMARY, null)

    fun savePrimaryDomain(domain: String) = sharedPreferences.edit().putString(KEY_PRIMARY, domain).apply()

    /** The first entry of the last CDN manifest. */
    fun getCachedCdnUrl(): String? = sharedPreferences.getString(KEY_CDN, null)

    fun saveCdnUrl(url: String) = sharedPreferences.edit().putString(KEY_CDN, url).apply()

    /** The last domain list of the lookup service. */
    fun getCachedApiUrls(): List<String> = sharedPreferences.getString(KEY_API_URLS, null)?.let { DeepLinkUtils.parseDomains(it) }.orEmpty()

    /** [json]: a JSON array of domains. */
    fun saveApiUrls(json: String) = sharedPreferences.edit().putString(KEY_API_URLS, json).apply()

    /** The hosts the app stored: the lookup list and the CDN domain. */
    fun getExtraHosts(): List<String> = getCachedApiUrls() + listOfNotNull(getCachedCdnUrl())

    private companion object {
        const val KEY_PRIMARY = "primary_domain"
        const val KEY_CDN = "cdn_url"
        const val KEY_API_URLS = "api_urls"
    }
}
