/*
 * Serializable device details; all three fields are required because none has a default.
 */
package uk.dravifen.glucose.healthbridge.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val model: String,
    val android: Int,
    val healthConnect: String,
)
