/*
 * Adapts a Call or Response to a one-argument function used as a cancellation or error callback,
 * with kind choosing how target is cast.
 */
package app.cdn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Response;

public final class CloseOnErrorHandler implements Function1 {
    public final int kind;
    public final Object target;

    public CloseOnErrorHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Cancellation handler: kind 0 cancels the pending call, any other kind closes the received response.
    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                ((Call) target).cancel();
                return Unit.INSTANCE;
            default:
                // The non-default branch needs a non-null Throwable argument and a Response
                // target; kind 0 ignores the argument.
                Intrinsics.checkNotNullParameter((Throwable) value, "it");
                ((Response) target).close();
                return Unit.INSTANCE;
        }
    }
}
