/*
 * Tears down a WebView when its dialog is dismissed.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;

    public WebViewDismissListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Loading is stopped before destroy; after this the WebView must not be used.
        this.webView.stopLoading();
        this.webView.destroy();
    }
}
