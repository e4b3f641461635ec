/*
 * Handles key events for a dialog that hosts a WebView, so that the back key walks the WebView's
 * history first and only closes the dialog once no earlier page is left.
 */
package app.bridge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WebView webView;
    public final Dialog dialog;

    public BackKeyListener(WebView webView, Dialog dialog) {
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is consumed; on release it navigates back or closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            this.dialog.dismiss();
            return true;
        }
        // Back presses that are not a release, such as the key-down, are also reported as handled,
        // so the dialog's own back handling cannot close it before the release runs the logic
        // above.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
