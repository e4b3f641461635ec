package app.bridge;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public final class HttpClientProvider implements Function0 {
    @Override
    public final Object invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(5L, unit);
        builder.readTimeout(5L, unit);
        builder.callTimeout(8L, unit);
        return new OkHttpClient(builder);
    }
}
