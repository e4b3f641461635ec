package app.cdn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

/** Scheme and host in lower case, no trailing `/`; null when this is not a URL. */
internal fun String.normalized(): String? {
    val match = Regex("^([A-Za-z][A-Za-z0-9+.-]*://)([^/?#]+)(.*)$").matchEntire(trim()) ?: return null
    val (scheme, host, rest) = match.destructured
    return (scheme.lowercase() + host.lowercase() + rest).trimEnd('/')
}

/**
 * Runs [block] for every element at once and gives the first non-null result, cancelling the rest; null when
 * every run gives null or fails, or there is no element.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T, R> List<T>.firstNonNullAsync(block: suspend (T) -> R?): R? =
    coroutineScope(SendAllCollector(this, block as Function2<Any?, Any?, Any?>, null) as suspend CoroutineScope.() -> R?)

/** Runs the call without blocking; cancelling the coroutine cancels the call, and a response that comes after is closed. */
@Suppress("UNCHECKED_CAST")
internal suspend fun Call.executeSuspend(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation(CloseOnErrorHandler(0, this) as (Throwable?) -> Unit)
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

        override fun onResponse(call: Call, response: Response) =
            cont.resume(response, CloseOnErrorHandler(1, response) as (Throwable) -> Unit)
    })
}
