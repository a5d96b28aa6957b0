package uk.dravifen.glucose.healthbridge

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** A test double of the bridge: answers each request with the next scripted status and body. */
class ScriptedServer(vararg replies: Pair<Int, String>) : AutoCloseable {
    private val queue = ArrayDeque(replies.toList())
    /** Held closed to keep a request waiting for its answer. */
    var gate = CountDownLatch(0)
    val arrived = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            arrived.countDown()
            gate.await()
            val (code, body) = synchronized(queue) { queue.removeFirst() }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val endpoint = "http://localhost:${server.address.port}/ingest"

    override fun close() = server.stop(0)
}

/** An accepted upload of one batch, in the bridge's reply shape. */
fun accepted(batch: String, count: Int) =
    200 to """{"ok":true,"counts":{"$batch":{"received":$count,"inserted":$count}},"serverTime":1}"""
