/*
 * Decides which URLs the app should hand off outside the WebView. The constructor normalizes a
 * host list into suffixes. isAllowed first sorts by scheme, then lets an explicit marker in the
 * URL through, then matches the URL's host against those suffixes.
 */
package app.cdn;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class LinkPolicy {
    public static final List DEFAULT_HOSTS = CollectionsKt.listOf("dana.id", "alipay.com", "paypal.com", "shopeepay.com", "facebook.com", "twitter.com", "x.com", "instagram.com", "t.me", "whatsapp.com", "wa.me");
    public final ArrayList hostSuffixes;

    public LinkPolicy(List hosts) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hosts, "hosts");
        // Each host is trimmed, lower-cased in the root locale and has a leading "*." removed; for
        // example " *.Example.COM " becomes "example.com".
        ArrayList normalized = new ArrayList(CollectionsKt.collectionSizeOrDefault(hosts, 10));
        Iterator it = hosts.iterator();
        while (it.hasNext()) {
            String host = (String) it.next();
            String trimmed = StringsKt.trim(host).toString();
            String lowerCase = trimmed.toLowerCase(Locale.ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            normalized.add(StringsKt.removePrefix(lowerCase, "*."));
        }
        ArrayList suffixes = new ArrayList();
        int size = normalized.size();
        for (int i = 0; i < size; i++) {
            Object entry = normalized.get(i);
            String suffix = (String) entry;
            // Entries that become empty after normalizing are dropped, so a blank entry matches
            // nothing and is never turned into a bare "." suffix.
            if (suffix.length() > 0) {
                suffixes.add(entry);
            }
        }
        this.hostSuffixes = suffixes;
    }

    /**
     * Returns false when no scheme can be read.
     */
    public final boolean isAllowed(String url) {
        String scheme = DeepLinkUtils.schemeOf(url);
        if (scheme == null) {
            return false;
        }
        // Any non-web scheme is allowed except the ones that stay inside the page.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return !(scheme.equals("about") || scheme.equals("javascript") || scheme.equals("data") || scheme.equals("blob"));
        }
        // The marker is matched case-insensitively anywhere in the URL, query or path, and it
        // allows the URL whatever its host.
        if (StringsKt.contains(url, "isExternalUrl=1", true)) {
            return true;
        }
        String host = DeepLinkUtils.hostOf(url);
        if (host == null) {
            return false;
        }
        ArrayList suffixes = this.hostSuffixes;
        // An empty suffix list allows no http(s) URL except those carrying the marker.
        if (suffixes != null && suffixes.isEmpty()) {
            return false;
        }
        int size = suffixes.size();
        for (int i = 0; i < size; i++) {
            String suffix = (String) suffixes.get(i);
            // A host matches a suffix exactly or as a subdomain: "pay.paypal.com" matches
            // "paypal.com", but "notpaypal.com" does not, because the match needs the dot.
            if (kotlin.jvm.internal.Intrinsics.areEqual(host, suffix) || StringsKt.endsWith(host, "." + suffix, false)) {
                return true;
            }
        }
        return false;
    }
}
