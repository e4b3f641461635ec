/*
 * Wraps System.currentTimeMillis as a zero-argument function reference, so callers can take the
 * clock as a parameter.
 */
package app.cdn;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeFunction extends FunctionReferenceImpl implements Function0 {
    /**
     * One shared instance; the metadata names System.currentTimeMillis with its JVM signature
     * returning a long.
     */
    public static final CurrentTimeFunction INSTANCE = new CurrentTimeFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override
    public final Object invoke() {
        // The long result is boxed to Long to fit the Object return type.
        return System.currentTimeMillis();
    }

    public CurrentTimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
