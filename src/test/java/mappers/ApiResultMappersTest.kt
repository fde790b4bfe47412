/*
 * Checks toApiResult, which converts an eithernet ApiResult into the app's ApiResult, and the
 * hasSameItems list comparison. A success goes through the transform. A null from the transform,
 * or any network or HTTP failure, becomes a failure whose message carries the cause. hasSameItems
 * compares lists as multisets.
 */
package mappers

import api.ApiResult
import listutil.hasSameItems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class ApiResultMappersTest {
    /**
     * Wraps a string as a successful eithernet reply, with the error type left as Any.
     */
    private fun reply(value: String): com.slack.eithernet.ApiResult<String, Any> = com.slack.eithernet.ApiResult.success(value)

    @Test
    fun successMapsThroughTheTransform() {
        val result = reply("42").toApiResult { it.toIntOrNull() }
        assertEquals(42, (result as ApiResult.Success).value)
    }

    @Test
    fun aReplyWithoutAResultAndEveryNetworkFailureAreFailures() {
        // The transform finds nothing in the reply.
        assertTrue(reply("x").toApiResult { it.toIntOrNull() } is ApiResult.Failure)

        val offline: com.slack.eithernet.ApiResult<String, Any> =
            com.slack.eithernet.ApiResult.networkFailure(IOException("offline"))
        val failure = offline.toApiResult { it.length }
        assertTrue(failure is ApiResult.Failure)
        assertEquals("offline", (failure as ApiResult.Error).message)

        val notFound: com.slack.eithernet.ApiResult<String, Any> = com.slack.eithernet.ApiResult.httpFailure(404)
        // An HTTP failure carries no exception, so the message is built from its status code: 404
        // gives "HTTP 404".
        assertEquals("HTTP 404", (notFound.toApiResult { it.length } as ApiResult.Error).message)
    }

    @Test
    fun sameItemsIgnoresOrderButCountsRepeats() {
        assertTrue(hasSameItems(listOf("a", "b", "b"), listOf("b", "a", "b")))
        assertFalse(hasSameItems(listOf("a", "b", "b"), listOf("a", "a", "b")))
        // Lists of different lengths never match, even when every element is shared.
        assertFalse(hasSameItems(listOf("a"), listOf("a", "a")))
    }
}
