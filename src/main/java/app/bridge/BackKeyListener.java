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
        // Back key (4) is consumed; on release (action 1) it navigates back or closes the dialog.
        if (keyCode == 4 && event.getAction() == 1) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            this.dialog.dismiss();
            return true;
        }
        if (keyCode == 4) {
            return true;
        }
        return false;
    }
}
