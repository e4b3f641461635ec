/*
 * Manages a WebView shown in a dialog. The dialog opens when the first page starts loading. The
 * shared Ref flag records that it was shown, and other code holding the same Ref sees the change.
 * Navigations that the activity's LinkPolicy allows are handed to the activity to open outside,
 * and the WebView never loads them.
 */
package app.bridge;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cdn.LinkPolicy;
import app.util.TaggedRunnable;

import com.webshell.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class LoadingWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final Ref.BooleanRef shown;
    public final Dialog dialog;
    public final WebView webView;

    public LoadingWebViewClient(MainActivity activity, Ref.BooleanRef shown, Dialog dialog, WebView webView) {
        this.activity = activity;
        this.shown = shown;
        this.dialog = dialog;
        this.webView = webView;
    }

    @Override
    public final void onPageStarted(WebView v, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(v, "v");
        // The dialog is shown once, on the first page start, and never while the activity is
        // finishing, when a show could fail on a window that is going away.
        if (!shown.element && !activity.isFinishing()) {
            shown.element = true;
            dialog.show();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        LinkPolicy linkPolicy = activity.linkPolicy;
        if (linkPolicy == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkPolicy");
            return false;
        }
        // Rejected URLs return false, so the WebView loads them itself inside the dialog.
        if (!linkPolicy.isAllowed(url)) {
            return false;
        }
        activity.openExternalLink(url);
        if (!shown.element) {
            // If the link left before any page started, the dialog was never shown, so a task for
            // the WebView is posted to the activity's handler and the dialog is not dismissed.
            activity.handler.post(new TaggedRunnable(7, webView));
        } else if (!v.canGoBack()) {
            // With the dialog open and no history to go back to, nothing is left to show, so it is
            // closed.
            dialog.dismiss();
        }
        return true;
    }
}
