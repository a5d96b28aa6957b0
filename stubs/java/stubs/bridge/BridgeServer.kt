/*
 * REPLACEMENT for the bridge server (behind Cloudflare Access in real use), which can't be had
 * here. Listens on this machine's loopback at /ingest; accepts only the CF-Access client id and
 * secret it was started with (403 otherwise); decodes the upload envelope (schemaVersion absent
 * means 2) and refuses one below its lowest schema version (400 unsupported_schema_version);
 * stores each record of a known batch by externalId, counting received, inserted, duplicates and
 * rejected per batch, and answers in the UploadResponse shape. What it stored stays while it runs.
 *
 * Standalone: BridgeServer --port 8787 --client-id ID --client-secret SECRET [--min-schema 2]
 */
package stubs.bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import uk.dravifen.glucose.healthbridge.data.model.BatchCounts
import uk.dravifen.glucose.healthbridge.data.model.Envelope
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.model.Rejection
import uk.dravifen.glucose.healthbridge.data.model.UploadResponse

class BridgeServer(
    private val clientId: String,
    private val clientSecret: String,
    private val minSchemaVersion: Int = 2,
    port: Int = 0,
) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val stored = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()

    /** Upload requests answered, whatever their outcome. */
    var requests = 0
        private set

    val endpoint: String get() = "http://localhost:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The records stored under a batch key, in the order they were first received. */
    @Synchronized
    fun stored(batch: String): List<JsonObject> = stored[batch]?.values?.toList().orEmpty()

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        requests++
        if (exchange.requestMethod != "POST") return reply(exchange, 405, """{"ok":false,"error":"method_not_allowed"}""")
        val headers = exchange.requestHeaders
        if (headers.getFirst("CF-Access-Client-Id") != clientId ||
            headers.getFirst("CF-Access-Client-Secret") != clientSecret
        ) {
            return reply(exchange, 403, """{"ok":false,"error":"forbidden"}""")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val envelope = runCatching { json.decodeFromString(Envelope.serializer(), body) }.getOrNull()
            ?: return reply(exchange, 400, """{"ok":false,"error":"bad_request"}""")
        if (envelope.schemaVersion < minSchemaVersion) {
            return reply(
                exchange, 400,
                """{"ok":false,"error":"unsupported_schema_version","message":"lowest supported is $minSchemaVersion"}""",
            )
        }

        val counts = LinkedHashMap<String, BatchCounts>()
        val rejected = mutableListOf<Rejection>()
        for ((batch, element) in envelope.batches) {
            val records = element.jsonArray
            var inserted = 0
            var duplicates = 0
            var rejects = 0
            for (record in records) {
                val fields = record.jsonObject
                val externalId = (fields["externalId"] as? JsonPrimitive)?.contentOrNull
                val reason = when {
                    HealthType.byBatchKey(batch) == null -> "unknown_batch"
                    externalId.isNullOrBlank() -> "missing_externalId"
                    (fields["startTs"] as? JsonPrimitive)?.longOrNull == null -> "missing_startTs"
                    else -> null
                }
                if (reason != null) {
                    rejects++
                    rejected += Rejection(batch, externalId, reason)
                    continue
                }
                val kept = stored.getOrPut(batch) { LinkedHashMap() }
                if (kept.containsKey(externalId)) {
                    duplicates++
                } else {
                    kept[externalId!!] = fields
                    inserted++
                }
            }
            counts[batch] = BatchCounts(records.size, inserted, duplicates, rejects)
        }
        val response = UploadResponse(
            ok = true,
            schemaVersion = envelope.schemaVersion,
            counts = counts,
            rejected = rejected,
            serverTime = System.currentTimeMillis(),
        )
        reply(exchange, 200, json.encodeToString(UploadResponse.serializer(), response))
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val PATH = "/ingest"

        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0] to it[1] }
            val server = BridgeServer(
                clientId = options.getValue("--client-id"),
                clientSecret = options.getValue("--client-secret"),
                minSchemaVersion = options["--min-schema"]?.toInt() ?: 2,
                port = options["--port"]?.toInt() ?: 8787,
            )
            println("bridge server listening at ${server.endpoint}")
        }
    }
}
