/*
 * Acts as the chrome client for popup WebViews: a window.open request builds a full-screen Dialog
 * that hosts a new WebView configured by the activity, and window.close dismisses the dialog given
 * to this client. File inputs share the activity's single filePathCallback slot and picker
 * launcher, so only one chooser can be pending at a time.
 */
package app.bridge

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.webshell.app.MainActivity
import kotlin.jvm.internal.Ref

/**
 * 弹窗 ChromeClient
 *
 * 职责：
 * - 弹窗 WebView 的 window.close() 回调（关闭 Dialog）
 * - 多窗口（window.open）弹窗
 * - 文件选择器
 */
class PopupChromeClient(
    private val activity: MainActivity,
    private val dialog: Dialog?
) : WebChromeClient() {

    /**
     * With a null dialog, window.close() does nothing.
     */
    override fun onCloseWindow(window: WebView) {
        dialog?.dismiss()
    }

    // ============================================================
    // 多窗口（window.open / target="_blank"）
    // ============================================================
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: android.os.Message
    ): Boolean {
        val childDialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
        val childWeb = WebView(activity).apply { activity.configureWebView(this, childDialog) }

        // Each popup gets its own mutable boolean holder, so its loading state is not shared with
        // the clients of other WebViews.
        val childLoadingState = Ref.BooleanRef()
        childWeb.webViewClient = LoadingWebViewClient(
            activity, childLoadingState, childDialog, childWeb
        )

        // 弹窗容器：主题背景色
        val container = FrameLayout(activity).apply {
            setBackgroundColor(activity.themeColor)
            addView(childWeb, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        childDialog.setContentView(container)

        // The window is null-checked, and without it the dialog keeps its default size and no
        // system-bar setup runs.
        childDialog.window?.apply {
            setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT
            )
            @Suppress("DEPRECATION")
            setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            activity.setupSystemBars(this, container)
        }

        // Dialog 关闭时释放 WebView
        childDialog.setOnDismissListener(WebViewDismissListener(childWeb))

        // Back 键：可后退则后退，否则关闭弹窗
        childDialog.setOnKeyListener(BackKeyListener(childWeb, childDialog))

        // 把新弹窗的 WebView 交给 resultMsg，让 WebCore 完成绑定
        @Suppress("DEPRECATION")
        val transport = resultMsg.obj as WebView.WebViewTransport
        // Filling the transport and returning true tells WebView that the new window was created.
        // The child WebView must be new and must not have loaded anything before this handoff.
        transport.webView = childWeb
        resultMsg.sendToTarget()
        return true
    }

    // ============================================================
    // 文件选择器（<input type="file"> 触发）
    // ============================================================
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A previous pending callback is answered with null first, because WebView expects each
        // callback to be completed before it opens another chooser.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = callback

        val intent =
            try {
                // createIntent can throw. The fallback accepts any openable file and ignores the
                // page's accept types and multiple selection.
                params.createIntent()
            } catch (_: Exception) {
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
            }

        return try {
            activity.filePickerLauncher.launch(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // Returning false without keeping the callback lets WebView treat the chooser as not
            // shown.
            activity.filePathCallback = null
            false
        }
    }
}
