/*
 * Where the bridge server is. Read on every request, so the setting can change while the app runs:
 * the JVM system property bridge.endpoint points it at another server (such as one on this machine).
 */
package uk.dravifen.glucose.healthbridge.util

object BridgeInfo {
    private const val DEFAULT_ENDPOINT = "http://localhost:8787/ingest"

    val endpoint: String
        get() = System.getProperty("bridge.endpoint") ?: DEFAULT_ENDPOINT
}
