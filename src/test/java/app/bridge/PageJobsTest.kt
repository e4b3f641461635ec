/*
 * Robolectric tests that start MainActivity on a local TestServer, call its WebView's clients,
 * download listener and jsBridge directly, then read back what the shadows recorded. They cover
 * when the pixel script is evaluated and when its events stop, which links leave the app, how
 * popups are shown, walked back and released, how file chooser results reach the page, and what
 * downloads and the bridge's other calls produce. Helpers pop the next ACTION_VIEW intent, fetch
 * the latest DownloadManager request and its headers, and detect whether a page finish evaluated a
 * new script. The server is closed after each test.
 */
package app.bridge

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import com.webshell.app.App
import com.webshell.app.MainActivity
import com.webshell.app.R
import com.webshell.app.TestServer
import com.webshell.app.request
import com.webshell.app.startOn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * The same App instance the activity reaches through App.from, so prefs written here are the
     * ones it reads.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val site = TestServer()
    private lateinit var activity: MainActivity
    /**
     * Read back from the WebView shadow under the name jsBridge, so tests call the exact object
     * the page would.
     */
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("jsBridge") as DownloadBridge

    @Before
    fun start() {
        activity = startOn(site)
    }

    @After
    fun stop() = site.close()

    /**
     * Consumes one queued start per call and returns it only if it is ACTION_VIEW; a start of any
     * other kind is dropped, and null means nothing was started.
     */
    private fun startedView(): Intent? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }

    /**
     * The id is taken as requestCount - 1, so this is the most recently enqueued request.
     */
    private fun lastDownload(): DownloadManager.Request {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        return manager.getRequest(manager.requestCount - 1L)
    }

    /**
     * Reads the private mRequestHeaders list by reflection and turns its pairs into a map, such as
     * User-Agent to TestAgent/1.
     */
    private fun headers(request: DownloadManager.Request) =
        ReflectionHelpers.getField<List<android.util.Pair<String, String>>>(request, "mRequestHeaders").associate { it.first to it.second }

    /** The pixel script that the page's finish evaluates; null when none. */
    private fun pixelScriptOn(url: String): String? {
        val webView = shadowOf(activity.webView)
        val before = webView.lastEvaluatedJavascriptCallback
        activity.webView.webViewClient.onPageFinished(activity.webView, url)
        // The callback is compared by identity: only a new one proves that this onPageFinished
        // evaluated a script, since lastEvaluatedJavascript otherwise still holds the previous
        // script.
        return webView.lastEvaluatedJavascript.takeIf { webView.lastEvaluatedJavascriptCallback !== before }
    }

    @Test
    fun pixelIsEvaluatedOnKnownHostsUntilTheScriptRecordsIt() {
        // Pixel id 1234567890 with cfg.example as a configured extra host; the prefs below add the
        // primary, CDN and lookup hosts, which the matching also accepts.
        activity.config = AppConfig("ch", "1234567890", listOf("cfg.example"), emptyList(), null, "/")
        app.prefs.savePrimaryDomain("https://site.example")
        app.prefs.saveCdnUrl("https://cdn.example")
        app.prefs.saveApiUrls("""["https://www.shop.example"]""")

        // other.example is in none of the four host sources, so no script is evaluated.
        assertNull(pixelScriptOn("https://other.example/"))
        for (url in listOf("https://m.site.example/", "https://shop.example/", "https://cdn.example/", "https://cfg.example/")) {
            assertTrue(url, pixelScriptOn(url)!!.contains("fbq('init','1234567890')"))
        }
        // Nothing is recorded yet, so the first script on the primary carries both AppOpen and
        // AppInstall.
        val script = pixelScriptOn("https://site.example/a")!!
        assertTrue(script.contains("AppOpen") && script.contains("AppInstall"))

        // Answering with the JSON string ok through the script's callback records both events, so
        // the next script on the same host carries neither.
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        val next = pixelScriptOn("https://site.example/b")!!
        assertFalse(next.contains("AppOpen") || next.contains("AppInstall"))

        // A pixel id of 12ab gives no script, even on the primary domain.
        activity.config = AppConfig("ch", "12ab", emptyList(), emptyList(), null, "/")
        assertNull(pixelScriptOn("https://site.example/c"))
    }

    @Test
    fun linksToListedHostsOtherSchemesAndMarkedUrlsLeaveTheAppOthersStay() {
        // Known outside hosts, a tel: link and a URL marked isExternalUrl=1 are all overridden,
        // and each is handed to another app as ACTION_VIEW with the same URL.
        val client = activity.webView.webViewClient
        for (url in listOf("https://m.facebook.com/p", "https://wa.me/1", "tel:123", "https://site.example/pay?isExternalUrl=1")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url)))
            assertEquals(url, startedView()?.dataString)
        }
        // Same-site pages and the about, javascript, data and blob schemes stay in the WebView.
        for (url in listOf("https://site.example/a", "about:blank", "javascript:void(0)", "data:text/html,x", "blob:https://site.example/1")) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, request(url)))
        }
        // A listed host loaded in a subframe is not overridden, and neither the second loop nor
        // this call started an activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://facebook.com/plugin", mainFrame = false)))
        assertNull(startedView())
    }

    private fun openPopup(): WebView {
        // Mimics window.open: a WebViewTransport wrapped in a Message goes to onCreateWindow (not
        // a dialog, with a user gesture), and the child that the chrome client put on the
        // transport is returned.
        val transport = activity.webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage().apply { obj = transport }
        assertTrue(activity.webView.webChromeClient!!.onCreateWindow(activity.webView, false, true, message))
        return transport.webView!!
    }

    @Test
    fun popupShowsOnItsFirstPageBackGoesBackThenClosesAndReleasesIt() {
        val child = openPopup()
        // The popup stays hidden until its first page starts loading.
        assertNull(ShadowDialog.getLatestDialog())
        child.webViewClient.onPageStarted(child, "https://site.example/pop", null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // With history, back goes back inside the popup and the dialog stays open.
        shadowOf(child).setCanGoBack(true)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(child).goBackInvocations)
        assertTrue(dialog.isShowing)

        // Without history, back dismisses the dialog; idling the main looper lets queued work run
        // before the destroy check.
        shadowOf(child).setCanGoBack(false)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(child).wasDestroyCalled())
    }

    @Test
    fun windowCloseClosesThePopup() {
        val child = openPopup()
        child.webViewClient.onPageStarted(child, "https://site.example/pop", null)
        // window.close() from the popup page dismisses the dialog, and the child is destroyed once
        // the looper idles.
        child.webChromeClient!!.onCloseWindow(child)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shadowOf(child).wasDestroyCalled())
    }

    @Test
    fun popupWhoseFirstNavigationLeavesOpensOutsideAndIsReleased() {
        val child = openPopup()
        // A first navigation to an outside host opens in another app; the popup, never shown, is
        // destroyed once the looper idles, and no dialog is ever created.
        assertTrue(child.webViewClient.shouldOverrideUrlLoading(child, request("https://t.me/x")))
        assertEquals("https://t.me/x", startedView()?.dataString)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(child).wasDestroyCalled())
        assertNull(ShadowDialog.getLatestDialog())
    }

    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** The browser engine's part of FileChooserParams.parseResult: a picked file's URI. */
    private fun engineParsesChooserResults() {
        val loader = javaClass.classLoader
        // The statics answer parseFileChooserResult with the result intent's data URI for
        // RESULT_OK and null otherwise; the provider returns these statics, and null for every
        // other method.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) (args[1] as Intent?)?.data?.let { arrayOf(it) } else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // Installed as WebViewFactory's provider, so FileChooserParams.parseResult in the
        // activity's launcher reaches these proxies.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    @Test
    fun fileChooserHandsThePickToThePageAndAnEarlierCallbackGetsNull() {
        engineParsesChooserResults()
        val chrome = activity.webView.webChromeClient!!
        val earlier = mutableListOf<Array<Uri>?>()
        val picked = mutableListOf<Array<Uri>?>()
        // Opening a second chooser while one is pending answers the first with null exactly once,
        // and the second waits for the picker.
        assertTrue(chrome.onShowFileChooser(activity.webView, ValueCallback { earlier += it }, chooserParams))
        assertTrue(chrome.onShowFileChooser(activity.webView, ValueCallback { picked += it }, chooserParams))
        assertEquals(listOf<Array<Uri>?>(null), earlier)

        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        val file = Uri.parse("content://media/external/images/media/9")
        // Delivering RESULT_OK to the launched picker intent hands the picked URI to the second
        // callback and clears filePathCallback.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.single())
        assertNull(activity.filePathCallback)
    }

    @Test
    fun fileChooserWithoutAPickerAppGivesFalse() {
        // With checkActivities on, starting an intent that no app resolves throws, so the picker
        // cannot open; the chooser reports false and keeps no callback.
        shadowOf(app).checkActivities(true)
        assertFalse(activity.webView.webChromeClient!!.onShowFileChooser(activity.webView, ValueCallback {}, chooserParams))
        assertNull(activity.filePathCallback)
    }

    @Test
    fun downloadIsEnqueuedWithUserAgentAndCookiesAndAFailedOneOpensOutside() {
        val url = "https://site.example/files/report.pdf"
        CookieManager.getInstance().setCookie(url, "sid=42")
        val listener = shadowOf(activity.webView).downloadListener
        // The request copies the user agent and the cookie stored for the URL, and the toast shows
        // the file name from the Content-Disposition header.
        listener.onDownloadStart(url, "TestAgent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        assertEquals(mapOf("User-Agent" to "TestAgent/1", "Cookie" to "sid=42"), headers(lastDownload()))
        assertEquals("report.pdf", ShadowToast.getTextOfLatestToast())

        // Without a download service the enqueue fails, so the same URL, here with no agent,
        // disposition or MIME type, opens in another app instead.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.DOWNLOAD_SERVICE)
        listener.onDownloadStart(url, null, null, null, 10)
        assertEquals(url, startedView()?.dataString)
    }

    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    @Test
    fun dataUrlDownloadGoesToTheBridgeWhichSavesItToPictures() {
        // A data: URL from the listener is saved through MediaStore with relative_path Pictures,
        // as the inserted row shows.
        shadowOf(activity.webView).downloadListener.onDownloadStart("data:image/png;base64,$png", null, null, "image/png", 0)
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals("Pictures", insert.contentValues.getAsString("relative_path"))

        // downloadFile answers in JSON: success and a media content URI for a valid data URL; a
        // data URL missing the comma before its payload gives success false with Invalid data URL.
        val saved = JSONObject(bridge.downloadFile("data:image/png;base64,$png", "pic.png"))
        assertTrue(saved.getBoolean("success"))
        assertTrue(saved.getString("uri").startsWith("content://media/external/images/media/"))
        val bad = JSONObject(bridge.downloadFile("data:image/png;base64", null))
        assertEquals(false to "Invalid data URL", bad.getBoolean("success") to bad.getString("message"))
    }

    @Test
    fun bridgeDownloadsUrlsAnswersAppInfoAndPushTokenAndLogsToTheConsole() {
        // A plain URL is enqueued, and the slash in x/y.zip becomes an underscore in the
        // description.
        assertTrue(JSONObject(bridge.downloadFile("https://site.example/a.zip", "x/y.zip")).getBoolean("success"))
        assertEquals("Downloading x_y.zip", ReflectionHelpers.getField<CharSequence>(lastDownload(), "mDescription").toString())

        // App info reports the package name and the ch string resource.
        val info = JSONObject(bridge.getAppInfo())
        assertEquals("com.webshell.app" to activity.getString(R.string.ch), info.getString("packageName") to info.getString("ch"))
        // Empty until a push_token is stored in the shared preferences, then that value.
        assertEquals("", bridge.getPushToken())
        app.prefs.sharedPreferences.edit().putString("push_token", "token-1").apply()
        assertEquals("token-1", bridge.getPushToken())

        // postMessage is logged to the page's console by a script that is evaluated once the main
        // looper runs.
        bridge.postMessage("ready", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("console.log('[jsBridge log] postMessage data={}')", shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun viewFileOpensTheViewerButNotThisAppsOwnProvider() {
        bridge.viewFile("content://media/external/images/media/1")
        assertEquals("image/*", startedView()?.type)

        // A provider under this app's own package is registered, and viewFile on a URI of that
        // provider starts nothing.
        shadowOf(activity.packageManager).addOrUpdateProvider(
            ProviderInfo().apply { authority = "com.webshell.app.files"; packageName = activity.packageName; name = "Files" },
        )
        bridge.viewFile("content://com.webshell.app.files/images/1.png")
        assertNull(startedView())
    }
}
