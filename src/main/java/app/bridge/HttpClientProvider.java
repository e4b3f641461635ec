/*
 * Builds an OkHttpClient with short timeouts for each network call.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public final class HttpClientProvider implements Function0 {
    @Override
    public final Object invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5L, TimeUnit.SECONDS);
        builder.readTimeout(5L, TimeUnit.SECONDS);
        // The call timeout covers the whole call, so a call fails after 8 seconds even if connect
        // and read each stay under 5.
        builder.callTimeout(8L, TimeUnit.SECONDS);
        return builder.build();
    }
}
