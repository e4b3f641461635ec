/*
 * Exposes methods that page JavaScript in the WebView can call, each returning a JSON string
 * synchronously where it returns anything. downloadFile routes data: URLs to saveDataUrlImage,
 * which decodes them and saves them to Pictures through MediaStore on Android 10 and later or as a
 * plain file before that; all other URLs go to startDownload, which queues a DownloadManager
 * request carrying the WebView's cookies. viewFile opens an image URI in a viewer but refuses URIs
 * served by this app's own provider. log writes to Logcat and mirrors each message to the page
 * console through mainHandler.
 */
package app.bridge

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView

import com.webshell.app.App
import com.webshell.app.MainActivity
import com.webshell.app.R

import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * JavaScript Bridge — WebView ↔ Native
 *
 * JS 側から `downloadFile(url, fileName)` を呼ぶと、
 * 通常の URL は Android DownloadManager (Environment.DIRECTORY_DOWNLOADS) で、
 * base64 data URL は MediaStore のギャラリー（Pictures）へ保存する。
 *
 * WebView の evaluateJavascript は UI スレッドにバインドされているため、
 * JavaScriptInterface のバインダースレッドからではなくメインスレッドに post して呼ぶ。
 */
class DownloadBridge(
    val activity: MainActivity,
    val webView:  WebView
) {
    /**
     * JavascriptInterface methods run on a binder thread, but evaluateJavascript must run on the
     * UI thread, so log posts its console echo through this handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * data: URL を受け取ると、DownloadManager には流さず Pictures にギャラリー保存する。
     * それ以外の URL は Downloads フォルダへダウンロードする。
     * 戻り値は JSON 文字列として同期的に返す。
     */
    @JavascriptInterface
    fun downloadFile(url: String, fileName: String?): String {
        log("downloadFile filename=$fileName, url length=${url.length}")
        return try {
            // The prefix check is case-sensitive, so a URL starting "DATA:" goes to startDownload.
            if (url.startsWith("data:")) saveDataUrlImage(url, fileName)
            else startDownload(url, fileName)
        } catch (t: Throwable) {
            log("downloadFile error: ${t.message}")
            // Any Throwable becomes {"success":false,"message":...}, so the JS caller gets JSON
            // here instead of an exception.
            result(t.message ?: "Unknown error", false)
        }
    }

    /** DownloadManager で Downloads フォルダへ。失敗時はアプリ専用の Downloads フォルダへ。 */
    fun startDownload(url: String, fileName: String?): String {
        // A null or blank name falls back to URLUtil.guessFileName on the URL; a supplied name is
        // sanitized first.
        val safeName = fileName?.takeIf { it.isNotBlank() }?.let { sanitizeFileName(it) }
            ?: URLUtil.guessFileName(url, null, null)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(safeName)
            .setDescription(activity.getString(R.string.jsbridge_download_file_format, safeName))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Forwards the WebView's cookies so a URL behind a session downloads as it would in the
        // page; with no cookies, no header is added.
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        try {
            // If the public Downloads directory can't be used and this throws, the file goes to
            // the app-specific external Downloads directory instead.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName)
        } catch (e: Exception) {
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, safeName)
        }
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        log("download started: $safeName")
        // The result only means the request was queued; the id returned by enqueue is not kept,
        // and completion is reported by the system notification.
        return result("Download started", true)
    }

    /**
     * data:image/...;base64,... を bitmap にデコードして Pictures/ にギャラリー保存。
     * 成功すれば success, message, uri を含む JSON を返す。
     */
    fun saveDataUrlImage(url: String, fileName: String?): String {
        val comma = url.indexOf(',')
        if (comma < 0) return result("Invalid data URL", false)
        // Takes the text between "data:" and the first comma; for "data:image/png;base64,AAAA" the
        // header is "image/png;base64".
        val header = url.substring(5, comma)
        // The MIME type is the header text before the first ';'; "data:;base64,..." leaves it
        // empty, which becomes image/png.
        val mime = header.substringBefore(';').ifEmpty { "image/png" }
        // Chosen by substring match on the declared MIME type, not on the bytes: "image/webp"
        // gives WEBP and "webp", while any type without png or webp, such as image/gif, is
        // re-encoded as JPEG.
        val (format, ext) = when {
            mime.contains("png")      -> Bitmap.CompressFormat.PNG  to "png"
            mime.contains("webp")     -> Bitmap.CompressFormat.WEBP to "webp"
            else                      -> Bitmap.CompressFormat.JPEG to "jpg"
        }
        val bytes = try {
            // The payload is always base64-decoded; the ";base64" marker in the header is never
            // checked.
            Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return result("base64 decode failed", false)
        }
        // decodeByteArray returns null when the bytes are not a decodable image, which gives the
        // same failure message as a bad base64 payload.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return result("base64 decode failed", false)
        // A supplied name is used without adding the extension; the default is IMG_<current
        // millis>.<ext>.
        val name = fileName?.takeIf { it.isNotBlank() }?.let { sanitizeFileName(it) }
            ?: "IMG_${System.currentTimeMillis()}.$ext"
        val mimeType = if (ext == "jpg") "image/jpeg" else "image/$ext"
        try {
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE,    mimeType)
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    // IS_PENDING=1 keeps the new entry hidden from other apps while the bytes are
                    // written; it is cleared afterwards.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = activity.contentResolver
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return result("Failed to save image", false)
                resolver.openOutputStream(imageUri)?.use { bitmap.compress(format, 100, it) }
                // Clearing the values first means the update changes only IS_PENDING and does not
                // rewrite the name, type or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(imageUri, values, null, null)
                imageUri
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                dir.mkdirs()
                val file = File(dir, name)
                // PNG compression ignores the quality argument; 100 applies to JPEG and WEBP.
                FileOutputStream(file).use { bitmap.compress(format, 100, it) }
                Uri.fromFile(file)
            }
            log("image saved: $name, uri=$uri")
            // The returned uri can be passed straight back to viewFile.
            return JSONObject().put("success", true).put("message", "Image saved").put("uri", uri.toString()).toString()
        } catch (e: Exception) {
            return result("Failed to save image", false)
        } finally {
            // Runs on every exit once a bitmap exists, including the early return when the insert
            // fails.
            bitmap.recycle()
        }
    }

    @JavascriptInterface
    fun getAppInfo(): String {
        val config = App.from(activity).config
        return JSONObject()
            .put("packageName", activity.packageName)
            .put("versionName", "1.0")
            .put("versionCode", 2)
            .put("ch",          config.ch)
            .toString()
    }

    /**
     * Returns an empty string instead of null when no push token has been stored.
     */
    @JavascriptInterface
    fun getPushToken(): String =
        App.from(activity).prefs.sharedPreferences.getString("push_token", null) ?: ""

    @JavascriptInterface
    fun postMessage(name: String, data: String?) {
        log("postMessage name=$name")
        log("postMessage data=$data")
    }

    /**
     * 画像 URI を開く。Google Photos、組み込み gallery3d を優先し、
     * どちらも無ければ既定のビューアで開く。
     */
    @JavascriptInterface

    fun viewFile(uriString: String) {
        try {
            val uri = Uri.parse(uriString)
            // Content URIs resolved to this app's own provider are logged and not opened.
            if (isOwnProviderUri(uri)) { log("viewFile rejected: $uriString"); return }
            // The read grant lets the external viewer open content URIs; NEW_TASK starts it in its
            // own task.
            val viewIntent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "image/*")
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            val preferredPackages = listOf("com.google.android.apps.photos", "com.android.gallery3d")
            // Tries the preferred packages in order and starts the first one that resolves; if
            // none does, the system picks the default viewer.
            for (pkg in preferredPackages) {
                val intent = Intent(viewIntent).setPackage(pkg)
                if (intent.resolveActivity(activity.packageManager) != null) { activity.startActivity(intent); return }
            }
            activity.startActivity(viewIntent)
        } catch (t: Throwable) { log("viewFile error: ${t.message}") }
    }

    /** このアプリ自身の ContentProvider を指す content:// URI かどうか。 */
    private fun isOwnProviderUri(uri: Uri): Boolean {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true)) return false
        val authority = uri.authority ?: return false
        @Suppress("DEPRECATION")
        val provider = activity.packageManager.resolveContentProvider(authority, 0)
        // An authority that no installed provider answers gives null, which returns false.
        return provider?.packageName == activity.packageName
    }

    /** Logcat に出力し、JS のコンソールにも転送する (webView.evaluateJavascript は UI スレに乗せる)。 */
    fun log(message: String) {
        Log.i("jsBridge", message)
        // Escapes the message for a single-quoted JS string literal, doing backslashes first so
        // the escapes added later are not doubled; "it's" becomes "it\'s" and carriage returns are
        // dropped.
        val safe = message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "")
        mainHandler.post { webView.evaluateJavascript("console.log('[jsBridge log] $safe')", null) }
    }

    companion object {
        @JvmStatic
        fun result(message: String, success: Boolean): String =
            JSONObject().put("success", success).put("message", message).toString()

        /** ファイル名に使えない文字と制御文字を "_" に置き換え、120 文字までに切り詰める。 */
        @JvmStatic
        fun sanitizeFileName(name: String): String =
            Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]").matcher(name).replaceAll("_").take(120)
    }
}
