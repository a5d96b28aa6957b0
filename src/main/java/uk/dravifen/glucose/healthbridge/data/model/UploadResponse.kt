package uk.dravifen.glucose.healthbridge.data.model

import kotlinx.serialization.Serializable

/**
 * Server reply to an upload. Fields missing from the payload fall back to these defaults.
 */
@Serializable
data class UploadResponse(
    val ok: Boolean = false,
    val schemaVersion: Int = 2,
    val counts: Map<String, BatchCounts> = emptyMap(),
    val rejected: List<Rejection> = emptyList(),
    val serverTime: Long = 0L,
    val error: String? = null,
    val message: String? = null,
)
