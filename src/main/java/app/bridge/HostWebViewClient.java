/*
 * Drives the main WebView's lifecycle callbacks and shares state with the activity through its
 * public fields (splashHidden, loadFailed, pageFinished, bridgeReady, pendingUrl, appOpenTracked).
 * onPageStarted clears loadFailed and onReceivedError sets it, and onPageFinished reads it to
 * decide whether the splash may be hidden. The first good finish then runs one-time start-up work.
 * Every good finish may inject a tracking pixel script into pages whose host matches a configured
 * host. Link clicks are routed through the activity's LinkPolicy, so URLs it allows leave the
 * WebView.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import app.cdn.DeepLinkUtils;
import app.cdn.LinkPolicy;
import app.cdn.PixelIdValidator;
import app.util.HostListParser;

import com.webshell.app.App;
import com.webshell.app.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class HostWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public HostWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(request, "request");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "error");
        // Only a main-frame failure before the splash is hidden counts as a failed launch;
        // subresource errors and errors after start-up are ignored.
        if (request.isForMainFrame() && !this.activity.splashHidden) {
            android.util.Log.w("HostCheck", "Main page failed: " + error.getErrorCode() + " " + error.getDescription());
            this.activity.loadFailed = true;
            this.activity.onLoadTimeout();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        LinkPolicy linkPolicy = this.activity.linkPolicy;
        if (linkPolicy == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("linkPolicy");
            return false;
        }
        // Allowed URLs open outside only for main-frame navigations or non-web schemes; an allowed
        // http(s) URL in a subframe stays in the WebView, and any URL the policy rejects also
        // loads in place.
        if (linkPolicy.isAllowed(url)) {
            if (request.isForMainFrame() || !app.cdn.DeepLinkUtils.isWebUrl(url)) {
                this.activity.openExternalLink(url);
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        // A new load while the splash is still up clears the failure flag from an earlier attempt,
        // so a retry can still succeed.
        if (!activity.splashHidden) {
            activity.loadFailed = false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        // Blank pages and null URLs end here, so they neither hide the splash nor inject the
        // pixel.
        if (url == null || kotlin.jvm.internal.Intrinsics.areEqual(url, "about:blank")) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // A page that finishes after a main-frame error must not hide the splash or mark the page
        // finished.
        if (mainActivity.loadFailed) {
            return;
        }
        mainActivity.pageFinished = true;
        mainActivity.hideSplash();
        // bridgeReady turns true on the first good finish, so this block runs once per activity
        // instance.
        if (!mainActivity.bridgeReady) {
            mainActivity.bridgeReady = true;
            App app = mainActivity.app;
            if (app == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("app");
                app = null;
            }
            app.getPrefs().sharedPreferences.edit().putBoolean("is_first_open", false).apply();
            App app2 = mainActivity.app;
            if (app2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("app");
                app2 = null;
            }
            // The runtime notification permission is asked only on API 33 and up, only when push
            // is enabled and only if it is not already granted.
            if (app2.pushEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                mainActivity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
            String pendingUrl = mainActivity.pendingUrl;
            App app3 = mainActivity.app;
            if (app3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("app");
                app3 = null;
            }
            // The pending deep link is resolved against the stored primary domain and loaded when
            // that gives a URL; it is cleared either way, so it is used at most once.
            String resolveLink = DeepLinkUtils.resolveLink(pendingUrl, app3.getPrefs().getPrimaryDomain());
            if (resolveLink != null) {
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("webView");
                    webView = null;
                }
                webView.loadUrl(resolveLink);
            }
            mainActivity.pendingUrl = null;
        }
        AppConfig config = mainActivity.config;
        if (config == null) {
            Intrinsics.throwUninitializedPropertyAccessException("config");
            config = null;
        }
        String pixelId = config.pixelId;
        // Without a pixel id of 5 to 20 digits, nothing below runs.
        if (pixelId == null || !PixelIdValidator.PIXEL_ID_PATTERN.matches(pixelId)) {
            return;
        }
        App app4 = mainActivity.app;
        if (app4 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("app");
            app4 = null;
        }
        String domain = app4.getPrefs().getPrimaryDomain();
        // The primary domain may hold several hosts; with no domain stored, only the stored extra
        // hosts and the config's extra hosts are used.
        List domainHosts = domain != null ? HostListParser.parse(domain) : CollectionsKt.emptyList();
        App app5 = mainActivity.app;
        if (app5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("app");
            app5 = null;
        }
        final List knownHosts = CollectionsKt.plus(domainHosts, app5.getPrefs().getExtraHosts());
        AppConfig config2 = mainActivity.config;
        if (config2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("config");
            config2 = null;
        }
        final List allHosts = CollectionsKt.plus(knownHosts, config2.extraHosts);
        if (!DeepLinkUtils.isWebUrl(url)) {
            return;
        }
        final String host = DeepLinkUtils.hostOf(url);
        // Hosts without a dot, such as "localhost", never get the pixel.
        if (host == null || !StringsKt.contains(host, '.', false)) {
            return;
        }
        final List<String> candidateHosts = new ArrayList<>();
        // Each configured entry is turned into a URL and reduced to its host, and entries that
        // give no host are dropped.
        for (String entry : (List<String>) allHosts) {
            String entryUrl = DeepLinkUtils.toUrl(entry);
            String entryHost = entryUrl != null ? DeepLinkUtils.hostOf(entryUrl) : null;
            if (entryHost != null) {
                candidateHosts.add(entryHost);
            }
        }
        // The pixel is injected only on pages of a known host, its subdomains or its bare "www." parent.
        for (String candidate : candidateHosts) {
            if (kotlin.jvm.internal.Intrinsics.areEqual(host, candidate) || StringsKt.endsWith(host, "." + candidate, false) || (StringsKt.endsWith(candidate, "." + host, false) && kotlin.jvm.internal.Intrinsics.areEqual(StringsKt.substringBefore(candidate, "." + host, candidate), "www"))) {
                final boolean appOpenTracked = mainActivity.appOpenTracked;
                final boolean appOpenPending = !appOpenTracked;
                App app6 = mainActivity.app;
                if (app6 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("app");
                    app6 = null;
                }
                // The install event is sent once per install, tracked by a flag in shared
                // preferences; the AppOpen event is tracked per activity by appOpenTracked.
                final boolean installSent = app6.getPrefs().sharedPreferences.getBoolean("fb_pixel_install_sent", false);
                final boolean installPending = !installSent;
                // The id is checked again here because it is joined straight into the
                // single-quoted string literals of the script below.
                if (!PixelIdValidator.PIXEL_ID_PATTERN.matches(pixelId)) {
                    throw new IllegalArgumentException("Invalid pixel id");
                }
                // The script exits at once with 'dup' when the page was already instrumented. It
                // loads the pixel library only when the page has no fbq of its own, and it tags
                // the fbq it creates with __app so that later runs can tell the two apart.
                StringBuilder builder = new StringBuilder("(function(){if(window.__appPixel)return'dup';window.__appPixel=1;var own=!!(window.fbq&&!window.fbq.__app);if(!own){!function(f,b,e,v,n,t,s){if(f.fbq)return;n=f.fbq=function(){n.callMethod?n.callMethod.apply(n,arguments):n.queue.push(arguments)};if(!f._fbq)f._fbq=n;n.push=n;n.loaded=!0;n.version='2.0';n.queue=[];n.__app=1;t=b.createElement(e);t.async=!0;t.src=v;s=b.getElementsByTagName(e)[0];if(s&&s.parentNode)s.parentNode.insertBefore(t,s);else(b.head||b.documentElement).appendChild(t)}(window,document,'script','https://connect.facebook.net/en_US/fbevents.js');}");
                builder.append("fbq('init','" + pixelId + "');");
                // A PageView is tracked only when this script created fbq, so a page with its own
                // pixel is not counted twice.
                builder.append("if(!own)fbq('trackSingle','" + pixelId + "','PageView');");
                if (!appOpenTracked) {
                    builder.append("fbq('trackSingleCustom','" + pixelId + "','AppOpen');");
                }
                if (!installSent) {
                    builder.append("fbq('trackSingleCustom','" + pixelId + "','AppInstall');");
                }
                String script = builder.append("return'ok';})();").toString();
                Intrinsics.checkNotNullExpressionValue(script, "toString(...)");
                // The callback is given the pending flags, which match the one-time events this
                // script actually added.
                view.evaluateJavascript(script, new PixelScriptCallback(appOpenPending, mainActivity, installPending));
                return;
            }
        }
    }
}
