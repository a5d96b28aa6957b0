/*
 * Serializable tallies of records per batch; every count defaults to zero, so BatchCounts() adds
 * nothing when summing.
 */
package uk.dravifen.glucose.healthbridge.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BatchCounts(
    val received: Int = 0,
    val inserted: Int = 0,
    val duplicates: Int = 0,
    val rejected: Int = 0,
) {
    /**
     * Adds field by field; for example, (3,2,1,0) plus (1,1,0,0) gives (4,3,1,0).
     */
    operator fun plus(other: BatchCounts) = BatchCounts(
        received + other.received,
        inserted + other.inserted,
        duplicates + other.duplicates,
        rejected + other.rejected,
    )
}
