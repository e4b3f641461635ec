/*
 * Checks that firstNonNullAsync on a list returns the first non-null value its block gives and
 * cancels the blocks still running. It also checks that the result is null when every block
 * returns null, when every block throws, or when the list is empty. One case runs real HTTP calls
 * through executeSuspend against a local TestServer.
 */
package app.cdn

import com.webshell.app.TestServer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class FirstNonNullAsyncTest {
    @Test(timeout = 20_000)
    fun firstNonNullWinsAndTheOtherJobsAreCancelled() = runBlocking {
        val cancelled = CopyOnWriteArrayList<Int>()
        // Every element but 33 waits until it is cancelled, and its finally records the element.
        // The 39 entries checked below prove that each of the other 40 - 1 jobs was cancelled
        // rather than left running.
        val result = (1..40).toList().firstNonNullAsync { n ->
            if (n == 33) return@firstNonNullAsync "found $n"
            try {
                awaitCancellation()
            } finally {
                cancelled += n
            }
        }
        assertEquals("found 33", result)
        assertEquals(39, cancelled.size)
    }

    @Test(timeout = 20_000)
    fun httpCallInFlightIsCancelled() = runBlocking {
        TestServer().use { server ->
            server.route("/slow", delayMs = 5_000)
            server.route("/fast", "fast")
            val calls = CopyOnWriteArrayList<Call>()
            val client = OkHttpClient()
            val result = listOf("/slow", "/fast").firstNonNullAsync { path ->
                val call = client.newCall(Request.Builder().url(server.url + path).build()).also { calls += it }
                call.executeSuspend().use { it.body.string() }
            }
            assertEquals("fast", result)
            // The slow route would answer only after 5 s, so its call must already be marked
            // cancelled when the fast result wins.
            assertTrue(calls.first { it.request().url.encodedPath == "/slow" }.isCanceled())
        }
    }

    @Test(timeout = 20_000)
    fun nullWhenEveryJobGivesNullOrFailsOrThereIsNone() = runBlocking {
        assertNull(listOf(1, 2, 3).firstNonNullAsync<Int, String> { null })
        assertNull(listOf(1, 2, 3).firstNonNullAsync<Int, String> { throw IllegalStateException("down $it") })
        assertNull(emptyList<Int>().firstNonNullAsync<Int, String> { "never" })
    }
}
