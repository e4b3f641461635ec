// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: the raw (unboxed) form of
// kotlin.Result, handed on to kotlin-stdlib. Java, since Kotlin code cannot reach these two.
package runtime;

public final class ResultHelpers {
    private ResultHelpers() {
    }

    /** Throws the exception of a raw failure; a raw value passes. */
    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    /** The raw form of a failure with this exception. */
    public static Object createFailure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }
}
