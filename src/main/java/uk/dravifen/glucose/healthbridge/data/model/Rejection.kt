package uk.dravifen.glucose.healthbridge.data.model

import kotlinx.serialization.Serializable

/** One rejected row's reason within a batch. */
@Serializable
data class Rejection(
    val batch: String = "",
    val externalId: String? = null,
    val reason: String = "",
)
