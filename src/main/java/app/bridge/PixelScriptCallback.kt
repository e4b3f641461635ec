package app.bridge

import android.webkit.ValueCallback
import com.webshell.app.MainActivity

/** Records what the pixel script tracked once it answers `ok`: AppOpen for this run, AppInstall for good. */
class PixelScriptCallback(
    private val appOpenPending: Boolean,
    private val activity: MainActivity,
    private val installPending: Boolean,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // evaluateJavascript hands the script's value over as JSON.
        if (value != "\"ok\"") return
        if (appOpenPending) activity.appOpenTracked = true
        if (installPending) activity.app.prefs.sharedPreferences.edit().putBoolean("fb_pixel_install_sent", true).apply()
    }
}
