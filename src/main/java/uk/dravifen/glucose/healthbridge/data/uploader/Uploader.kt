/*
 * Uploads one type's health records by splitting them into chunks, wrapping each chunk in an
 * envelope, POSTing them one after another and folding the parsed replies into one response.
 * upload drives the sequence chunk, then encode and post for each chunk, then merge. The first
 * non-success result stops the run and is returned as is. The shared Json instance encodes the
 * envelopes, sizes the records for chunking and decodes the replies.
 */
package uk.dravifen.glucose.healthbridge.data.uploader

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import uk.dravifen.glucose.healthbridge.BuildConfig
import uk.dravifen.glucose.healthbridge.data.model.BatchCounts
import uk.dravifen.glucose.healthbridge.data.model.DeviceInfo
import uk.dravifen.glucose.healthbridge.data.model.Envelope
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.model.UploadResponse
import uk.dravifen.glucose.healthbridge.data.store.TokenStore
import uk.dravifen.glucose.healthbridge.util.BridgeInfo
import uk.dravifen.glucose.healthbridge.util.SafeLog

/**
 * POSTs health-record batches as JSON envelopes to the bridge endpoint, authenticated at the
 * Cloudflare Access edge with a service-token header pair.
 *
 * Large batches are split into several requests (by record count and encoded size); the
 * responses of all requests are merged into one.
 */
class Uploader(private val store: TokenStore, private val device: DeviceInfo) {

    /**
     * Omitting defaults and nulls keeps bodies small, and ignoring unknown keys lets a reply carry
     * fields UploadResponse does not declare.
     */
    private val json = Json {
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /**
     * callTimeout caps the whole exchange, including the slow body writes and reads allowed by the
     * 60-second timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun upload(
        type: HealthType,
        records: List<JsonObject>,
        windowStartTs: Long,
        windowEndTs: Long,
        backfill: Boolean,
    ): Result = withContext(Dispatchers.IO) {
        // This stays null until the first chunk succeeds, which is how merge tells it has no
        // accumulator yet.
        var merged: UploadResponse? = null
        // Chunks go out in order. If one fails, the chunks before it have already been accepted by
        // the server and are not undone.
        for (chunk in chunk(type, records)) {
            val body = encode(type, chunk, windowStartTs, windowEndTs, backfill)
            when (val r = post(body)) {
                is Result.Success -> merged = merge(merged, r.response)
                else -> return@withContext r
            }
        }
        // Only an empty record list leaves merged null, so no request is made and a fresh
        // UploadResponse(true) is returned.
        Result.Success(merged ?: UploadResponse(true))
    }

    private fun encode(
        type: HealthType,
        records: List<JsonObject>,
        windowStartTs: Long,
        windowEndTs: Long,
        backfill: Boolean,
    ): String {
        val batches = buildJsonObject {
            put(type.batchKey, JsonArray(records))
        }
        val envelope = Envelope(
            bridgeVersion = BuildConfig.VERSION_NAME,
            device = device,
            windowStartTs = windowStartTs,
            windowEndTs = windowEndTs,
            backfill = backfill,
            batches = batches,
        )
        return json.encodeToString(Envelope.serializer(), envelope)
    }

    private fun post(body: String): Result {
        // Credentials are read again for every chunk. A blank or missing value yields
        // TokenRejected before any network call.
        val id = store.clientId()
        val secret = store.clientSecret()
        if (id.isNullOrBlank() || secret.isNullOrBlank()) return Result.TokenRejected

        val request = Request.Builder()
            .url(BridgeInfo.endpoint)
            .post(body.toRequestBody(JSON_MEDIA))
            .header("CF-Access-Client-Id", id)
            .header("CF-Access-Client-Secret", secret)
            .header("Content-Type", "application/json")
            .header("User-Agent", "GlucoseHealthBridge/${BuildConfig.VERSION_NAME}")
            .build()

        return try {
            http.newCall(request).execute().use { resp ->
                val code = resp.code
                // The body is read inside use, before the response closes, so the schema check and
                // the decoding both see the same text.
                val text = resp.body?.string().orEmpty()
                // Branch order matters. 403 wins over everything, and a 400 is treated as a schema
                // mismatch only when its body names it. Otherwise the 400 falls through to
                // Permanent.
                when {
                    code == 403 -> Result.TokenRejected
                    code == 400 && "unsupported_schema_version" in text -> Result.SchemaUnsupported
                    resp.isSuccessful -> {
                        val parsed = runCatching {
                            json.decodeFromString(UploadResponse.serializer(), text)
                        }.getOrNull()
                        if (parsed != null) {
                            Result.Success(parsed)
                        } else {
                            Result.Transient("unparseable response")
                        }
                    }
                    // 429 is kept out of this branch, so rate limiting counts as Transient. For
                    // example, 404 gives Permanent, while 429 and 503 give Transient.
                    code != 429 && code < 500 -> Result.Permanent("HTTP $code")
                    else -> Result.Transient("HTTP $code")
                }
            }
        } catch (e: IOException) {
            // Only the exception class name is kept as the message, not its text.
            Result.Transient(e.javaClass.simpleName)
        }
    }

    /**
     * Splits records into requests of at most [HealthType.MAX_RECORDS_PER_TYPE] records and
     * [MAX_BODY_BYTES] of encoded records.
     */
    private fun chunk(type: HealthType, records: List<JsonObject>): List<List<JsonObject>> {
        // An empty list gives zero chunks, so upload never calls post.
        if (records.isEmpty()) return emptyList()
        val chunks = mutableListOf<List<JsonObject>>()
        var current = mutableListOf<JsonObject>()
        var currentBytes = 0
        for (record in records) {
            // +1 for the separator between array elements
            val size = json.encodeToString(JsonObject.serializer(), record).toByteArray(Charsets.UTF_8).size + 1
            // A chunk is closed before a record that would push it past either limit. At 1000
            // records, or at 1,899,990 bytes with a 20-byte record next (1,900,010 > limit), a new
            // chunk starts. The isNotEmpty guard makes a single oversized record form its own
            // chunk instead of an empty one. The limit counts record bytes and separators only,
            // not the envelope around them.
            if (current.isNotEmpty() && (current.size >= HealthType.MAX_RECORDS_PER_TYPE || currentBytes + size > MAX_BODY_BYTES)) {
                chunks.add(current)
                current = mutableListOf()
                currentBytes = 0
            }
            current.add(record)
            currentBytes += size
        }
        // This adds the last partial chunk. For example, 2500 small records give chunks of 1000,
        // 1000 and 500.
        if (current.isNotEmpty()) chunks.add(current)
        SafeLog.info("upload ${type.batchKey}: ${records.size} records in ${chunks.size} request(s)")
        return chunks
    }

    /** Sums per-batch counts, keeps at most 50 rejections and takes the latest server time. */
    private fun merge(acc: UploadResponse?, next: UploadResponse): UploadResponse {
        // The first successful reply becomes the accumulator unchanged.
        if (acc == null) return next
        // This takes the union of batch keys, so a key present in only one reply is added to an
        // empty BatchCounts.
        val counts = (acc.counts.keys + next.counts.keys).associateWith { key ->
            (acc.counts[key] ?: BatchCounts()) + (next.counts[key] ?: BatchCounts())
        }
        // Fields not listed here stay as they were in the first reply. serverTime is always taken
        // from the most recent reply.
        return acc.copy(
            counts = counts,
            rejected = (acc.rejected + next.rejected).take(50),
            serverTime = next.serverTime,
        )
    }

    /**
     * upload returns Success only after every chunk has succeeded. Any other variant comes from
     * the first chunk that failed.
     */
    sealed interface Result {
        data class Success(val response: UploadResponse) : Result

        /** Worth another attempt: network errors, 429, 5xx or an unparseable success body. */
        data class Transient(val message: String) : Result

        /** Any other non-success response (4xx other than 403 and 429). */
        data class Permanent(val message: String) : Result

        data object TokenRejected : Result
        data object SchemaUnsupported : Result
    }

    private companion object {
        /** Internal request size limit. */
        const val MAX_BODY_BYTES = 1900000

        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
