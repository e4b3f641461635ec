package app.util;

import android.webkit.WebView;

public final class TaggedRunnable implements Runnable {
    public final int tag;
    public final Object target;

    public TaggedRunnable(int tag, Object target) {
        this.tag = tag;
        this.target = target;
    }

    // Tag 7: a popup WebView whose first navigation left the app was never shown, so it is released.
    @Override
    public final void run() {
        if (tag == 7) {
            ((WebView) target).destroy();
        }
    }
}
