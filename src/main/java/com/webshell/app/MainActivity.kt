/*
 * Builds the single screen. onCreate creates the domain resolver from the app's preferences and
 * settings, sets up the WebView with its client, chrome client, download listener and jsBridge,
 * and lays a splash over it. It then completes readyDeferred and launches the domain check.
 * loadDomain runs ConnectionWaitCoroutine, saves the domain as primary and loads it. The public
 * flags, pendingUrl, filePathCallback and the launchers stay open to the WebView clients, handlers
 * and bridge, each of which receives this activity.
 */
package com.webshell.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.bridge.AppConfig
import app.bridge.ConnectionWaitCoroutine
import app.bridge.DomainCheckCoroutine
import app.bridge.DownloadBridge
import app.bridge.DownloadHandler
import app.bridge.HostWebViewClient
import app.bridge.HttpClientProvider
import app.bridge.PopupChromeClient
import app.cdn.CdnDomainResolver
import app.cdn.LinkPolicy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The one screen: the site in a WebView, a splash over it until the first page is finished. */
class MainActivity : ComponentActivity() {
    /**
     * Tied to the main looper, so anything posted through it runs on the UI thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Completed once the WebView is set up; loadDomain waits for it. */
    val readyDeferred = CompletableDeferred<Unit>()

    internal lateinit var resolver: CdnDomainResolver
    lateinit var app: App
    lateinit var config: AppConfig
    lateinit var linkPolicy: LinkPolicy
    lateinit var webView: WebView
    lateinit var bridge: DownloadBridge
    /**
     * Set in onCreate before setupSystemBars and the container read it.
     */
    var themeColor = 0

    /**
     * Set by hideSplash; once it is true, onLoadTimeout shows no dialog.
     */
    @JvmField var splashHidden = false
    @JvmField var loadFailed = false
    @JvmField var pageFinished = false
    @JvmField var bridgeReady = false
    /**
     * Set by PixelScriptCallback once the pixel script answers ok.
     */
    @JvmField var appOpenTracked = false

    /** The launching intent's URL, opened once the first page is finished. */
    @JvmField var pendingUrl: String? = null

    var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var splash: View

    @JvmField
    val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> Log.i(TAG, "Notifications allowed: $granted") }

    /**
     * parseResult turns the picker's result code and data into URIs for the page's pending
     * callback.
     */
    val filePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            // Cleared so that a pick reaches one callback, and only once.
            filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = App.from(this)
        config = app.config
        linkPolicy = LinkPolicy(LinkPolicy.DEFAULT_HOSTS)
        pendingUrl = intent?.dataString
        themeColor = getColor(R.color.theme)
        // The log callback writes each message under the HostCheck tag.
        resolver = CdnDomainResolver(
            HttpClientProvider().invoke() as OkHttpClient, app.prefs, config.manifestUrl, config.seedDomains,
            config.lookupPath,
        ) { Log.i("HostCheck", it) }

        webView = WebView(this)
        // A null dialog marks this as the main view rather than a popup's view.
        configureWebView(webView, null)
        webView.webViewClient = HostWebViewClient(this)
        bridge = DownloadBridge(this, webView)
        // Pages reach the bridge as the global object jsBridge.
        webView.addJavascriptInterface(bridge, "jsBridge")
        splash = TextView(this).apply {
            text = getString(R.string.app_name)
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.splash_text))
            setBackgroundColor(getColor(R.color.splash))
        }
        val container = FrameLayout(this).apply {
            setBackgroundColor(themeColor)
            addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Added after the WebView so it draws on top and covers the page until hideSplash
            // hides it.
            addView(splash, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(container)
        setupSystemBars(window, container)
        // Completed only after the view is in the layout, so code waiting on it finds the WebView
        // set up; the domain check starts last.
        readyDeferred.complete(Unit)
        startDomainCheck()
    }

    /**
     * lifecycleScope cancels the check when the activity is destroyed; the retry button in the
     * timeout dialog launches it again.
     */
    private fun startDomainCheck() = lifecycleScope.launch { DomainCheckCoroutine(this@MainActivity) }

    /** JavaScript, DOM storage and popups on; popups, file choosers and downloads handled here. */
    fun configureWebView(webView: WebView, dialog: Dialog?) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Together with javaScriptCanOpenWindowsAutomatically, this lets window.open reach the
            // chrome client's onCreateWindow.
            setSupportMultipleWindows(true)
        }
        webView.webChromeClient = PopupChromeClient(this, dialog)
        webView.setDownloadListener(DownloadHandler(this))
    }

    @Suppress("DEPRECATION")
    fun setupSystemBars(window: Window, container: View) {
        window.statusBarColor = themeColor
        window.navigationBarColor = themeColor
        // The container pads itself for the system bars, so the page is not drawn beneath them.
        container.fitsSystemWindows = true
    }

    /** Once the WebView is set up: [domain] becomes the primary domain and is loaded. */
    suspend fun loadDomain(domain: String) {
        ConnectionWaitCoroutine(this)
        // Saved only after ConnectionWaitCoroutine returns, right before the load.
        app.prefs.savePrimaryDomain(domain)
        webView.loadUrl(domain)
    }

    fun hideSplash() {
        splashHidden = true
        splash.visibility = View.GONE
    }

    /** While the splash shows: the site cannot be reached; the retry runs the domain check again. */
    fun onLoadTimeout() {
        if (splashHidden || isFinishing) return
        // Not cancelable, so the retry button is the only way out.
        AlertDialog.Builder(this)
            .setMessage(R.string.load_failed)
            .setCancelable(false)
            .setPositiveButton(R.string.retry) { _, _ -> startDomainCheck() }
            .show()
    }

    /** Opens [url] in another app (an `intent:` URL as the intent it describes); no such app is no crash. */
    fun openExternalLink(url: String) {
        try {
            // intent: URLs become the intent they describe; any other URL, such as tel: or https:,
            // becomes an ACTION_VIEW on the URI.
            val intent = if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Covers both an intent: URL that cannot be parsed and the case where no app handles
            // the intent; the link is only logged.
            Log.w(TAG, "No app opens $url: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "MainActivity"
    }
}
