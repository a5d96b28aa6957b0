/*
 * Tests Uploader on its own against BridgeServer and ScriptedServer. They cover how a record list
 * is split into requests with the per-batch counts merged back, and how each HTTP reply, a refused
 * connection and missing credentials become a Result.
 */
package uk.dravifen.glucose.healthbridge

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.bridge.BridgeServer
import uk.dravifen.glucose.healthbridge.data.model.BatchCounts
import uk.dravifen.glucose.healthbridge.data.model.DeviceInfo
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.store.TokenStore
import uk.dravifen.glucose.healthbridge.data.uploader.Uploader
import uk.dravifen.glucose.healthbridge.data.uploader.Uploader.Result

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    /**
     * The credentials match the bridge's, so uploads are accepted unless a test clears them.
     */
    private val store = TokenStore(RuntimeEnvironment.getApplication()).apply { saveCredentials("client-id", "client-secret") }
    private val uploader = Uploader(store, DeviceInfo("test", 35, "unknown"))
    private val bridge = BridgeServer("client-id", "client-secret")

    @After
    fun stop() = bridge.close()

    /**
     * Each record gets a distinct externalId and a startTs, so the bridge inserts every one; pad
     * makes each record large.
     */
    private fun records(count: Int, pad: Int = 0, prefix: String = "hc:steps"): List<JsonObject> = List(count) { i ->
        buildJsonObject {
            put("externalId", "$prefix:$i")
            put("startTs", i.toLong())
            if (pad > 0) put("pad", "x".repeat(pad))
        }
    }

    private fun upload(endpoint: String, records: List<JsonObject> = records(1)): Result = runBlocking {
        System.setProperty("bridge.endpoint", endpoint)
        uploader.upload(HealthType.STEPS, records, 0, 1, backfill = false)
    }

    @Test
    fun splitsAtAThousandRecordsAndAtTheByteLimitAndMergesTheCounts() {
        // The test name gives a thousand records per request, so 2500 records go as 1000, 1000 and
        // 500 in three requests. Their counts merge into one BatchCounts.
        val result = upload(bridge.endpoint, records(2500)) as Result.Success
        assertEquals(3, bridge.requests)
        assertEquals(BatchCounts(2500, 2500, 0, 0), result.response.counts["steps"])

        // Four records of about 600 000 bytes each go in two requests, so the byte limit splits
        // them here. The "big" prefix keeps their ids apart from the earlier ones, so they count
        // as inserted rather than duplicates.
        val again = upload(bridge.endpoint, records(4, pad = 600_000, prefix = "big")) as Result.Success
        assertEquals(3 + 2, bridge.requests)
        assertEquals(BatchCounts(4, 4, 0, 0), again.response.counts["steps"])
    }

    @Test
    fun eachReplyStatusBecomesItsResult() {
        // A 400 answer is told apart by its error field: only unsupported_schema_version gives
        // SchemaUnsupported.
        val replies = listOf(
            (403 to "") to Result.TokenRejected,
            (400 to """{"error":"unsupported_schema_version"}""") to Result.SchemaUnsupported,
            (400 to """{"error":"bad_request"}""") to Result.Permanent("HTTP 400"),
            (404 to "") to Result.Permanent("HTTP 404"),
            (429 to "") to Result.Transient("HTTP 429"),
            (503 to "") to Result.Transient("HTTP 503"),
            (200 to "not json") to Result.Transient("unparseable response"),
        )
        for ((reply, expected) in replies) {
            ScriptedServer(reply).use { assertEquals(expected, upload(it.endpoint)) }
        }
        // The port of a closed server refuses connection, which gives a Transient result named
        // after the exception.
        val closed = ScriptedServer().apply { close() }
        assertEquals(Result.Transient("ConnectException"), upload(closed.endpoint))

        // Without credentials the uploader gives TokenRejected without sending anything, as the
        // bridge's zero request count shows.
        store.clearCredentials()
        assertEquals(Result.TokenRejected, upload(bridge.endpoint))
        assertEquals(0, bridge.requests)
    }
}
