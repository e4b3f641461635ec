// Stand-in for the coroutine runtime that SendAllCollector calls: hands an element that never reached its receiver
// to the channel's onUndeliveredElement.
package shared

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext

class UndeliveredCallback(
    private val onUndelivered: (Any?) -> Unit,
    private val element: Any?,
    private val context: CoroutineContext,
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        try {
            onUndelivered(element)
        } catch (e: Throwable) {
            context[CoroutineExceptionHandler]?.handleException(context, e) ?: throw e
        }
    }
}
