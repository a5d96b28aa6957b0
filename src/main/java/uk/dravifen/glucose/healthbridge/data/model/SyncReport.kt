/*
 * Merges per-batch sync counts from separate reports into one. Totals are summed from the counts
 * map on every read; merging sums requests, keeps the later completion time and keeps this
 * report's rejections ahead of the other's within the 50 cap.
 */
package uk.dravifen.glucose.healthbridge.data.model

/**
 * A health-sync report: per-batch counts, a capped sample of rejection
 * reasons, the request count, and a completion time.
 */
data class SyncReport(
    val counts: Map<String, BatchCounts> = emptyMap(),
    val rejections: List<Rejection> = emptyList(),
    val requests: Int = 0,
    val completedAt: Long = 0L,
) {
    /** Whole-run totals across every batch. */
    val received: Int get() = counts.values.sumOf { it.received }
    val inserted: Int get() = counts.values.sumOf { it.inserted }
    val duplicates: Int get() = counts.values.sumOf { it.duplicates }
    val rejected: Int get() = counts.values.sumOf { it.rejected }

    /** Combine this report with another one. */
    fun mergedWith(other: SyncReport): SyncReport {
        // Union of both key sets, so a batch seen in only one report is kept, with the missing
        // side defaulting to an empty BatchCounts.
        val keys = counts.keys + other.counts.keys
        val merged = keys.associateWith { k ->
            val a = counts[k] ?: BatchCounts()
            val b = other.counts[k] ?: BatchCounts()
            a + b
        }
        return SyncReport(
            counts = merged,
            // Keep the rejection sample bounded.
            rejections = (rejections + other.rejections).take(50),
            requests = requests + other.requests,
            completedAt = maxOf(completedAt, other.completedAt),
        )
    }
}
