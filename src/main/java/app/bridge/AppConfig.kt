package app.bridge

/** The app's settings (res/values/settings.xml), read once by App. */
class AppConfig(
    @JvmField val ch: String,
    @JvmField val pixelId: String?,
    @JvmField val extraHosts: List<String>,
    @JvmField val seedDomains: List<String>,
    @JvmField val manifestUrl: String?,
    @JvmField val lookupPath: String,
)
