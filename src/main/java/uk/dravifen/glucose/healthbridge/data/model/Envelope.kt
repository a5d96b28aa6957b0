package uk.dravifen.glucose.healthbridge.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Upload envelope wrapping the per-type [batches] collected for one time window.
 */
@Serializable
data class Envelope(
    val schemaVersion: Int = 2,
    val bridgeVersion: String,
    val device: DeviceInfo,
    val windowStartTs: Long,
    val windowEndTs: Long,
    val backfill: Boolean,
    val batches: JsonObject,
)
