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
        ArrayList mutableList = new ArrayList(CollectionsKt.collectionSizeOrDefault(hosts, 10));
        Iterator it = hosts.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            String obj = StringsKt.trim(str).toString();
            String lowerCase = obj.toLowerCase(Locale.ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            mutableList.add(StringsKt.removePrefix(lowerCase, "*."));
        }
        ArrayList arrayList = new ArrayList();
        int size = mutableList.size();
        for (int i = 0; i < size; i++) {
            Object obj2 = mutableList.get(i);
            String str2 = (String) obj2;
            if (str2.length() > 0) {
                arrayList.add(obj2);
            }
        }
        this.hostSuffixes = arrayList;
    }

    public final boolean isAllowed(String url) {
        String scheme = DeepLinkUtils.schemeOf(url);
        if (scheme == null) {
            return false;
        }
        // Any non-web scheme is allowed except the ones that stay inside the page.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return !(scheme.equals("about") || scheme.equals("javascript") || scheme.equals("data") || scheme.equals("blob"));
        }
        if (StringsKt.contains(url, "isExternalUrl=1", true)) {
            return true;
        }
        String host = DeepLinkUtils.hostOf(url);
        if (host == null) {
            return false;
        }
        ArrayList arrayList = this.hostSuffixes;
        if (arrayList != null && arrayList.isEmpty()) {
            return false;
        }
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            String str = (String) arrayList.get(i);
            if (kotlin.jvm.internal.Intrinsics.areEqual(host, str) || StringsKt.endsWith(host, "." + str, false)) {
                return true;
            }
        }
        return false;
    }
}
