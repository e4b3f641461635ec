/*
 * Routes WebView download requests by the kind of URL: data URLs go to the bridge, and web URLs
 * become DownloadManager jobs that carry the page's User-Agent and cookies. Any other URL is
 * dropped without feedback. An exception while building or enqueuing a job sends the URL to the
 * activity's external opener instead, so the user still has a path to the file.
 */
package app.bridge

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import app.cdn.DeepLinkUtils
import com.webshell.app.MainActivity

/**
 * 下载处理器
 *
 * - data URL 交给 bridge 的 downloadFile 处理
 * - 普通 Web URL 交给系统 DownloadManager，失败时改为外部打开
 */
class DownloadHandler(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // data URL：交给 bridge 的 downloadFile 处理
        if (url.startsWith("data:")) {
            activity.bridge.downloadFile(url, null)
            return
        }

        // 普通 Web URL
        if (!DeepLinkUtils.isWebUrl(url)) return

        try {
            // The name comes from Content-Disposition, or else from the URL path, with the MIME
            // type used to choose an extension.
            val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)

            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .setTitle(filename)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )

            // 附带 User-Agent 与 Cookie
            userAgent?.let { request.addRequestHeader("User-Agent", it) }
            // Cookies let the download manager fetch files that need the WebView's session, and a
            // null lookup adds no header.
            CookieManager.getInstance().getCookie(url)?.let {
                request.addRequestHeader("Cookie", it)
            }

            // 优先保存到公共下载目录
            try {
                // This call can throw IllegalStateException when external storage is unavailable.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    filename
                )
            } catch (_: Exception) {
                // 失败时回退到应用私有外部存储
                request.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, filename
                )
            }

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)

            Toast.makeText(activity, filename, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            activity.openExternalLink(url)
        }
    }
}
