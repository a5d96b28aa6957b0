/*
 * Moves Health Connect records to the server through HealthConnectRepository reads, RecordMapper
 * conversion and Uploader batches, with resume state kept in TokenStore. Both public entry points
 * take the shared companion lock and then run a sequence of gates: credentials, Health Connect
 * availability and granted types. The incremental path also checks the persisted schema block
 * first. Each path then builds a map from type to records and passes it to uploadGroups. Only
 * after uploadGroups returns Ok does it write the Changes token, the last-sync stamp and the
 * stored report. The returned Outcome tells the caller whether state advanced and, if not, why.
 */
package uk.dravifen.glucose.healthbridge.data

import android.content.Context
import android.os.Build
import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import uk.dravifen.glucose.healthbridge.data.model.BatchCounts
import uk.dravifen.glucose.healthbridge.data.model.DeviceInfo
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.model.SyncReport
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository
import uk.dravifen.glucose.healthbridge.data.store.TokenStore
import uk.dravifen.glucose.healthbridge.data.uploader.RecordMapper
import uk.dravifen.glucose.healthbridge.data.uploader.Uploader
import uk.dravifen.glucose.healthbridge.util.SafeLog

/**
 * Syncs Health Connect records to the server. Both public flows run behind a
 * process-wide lock; a caller that finds it held gets [Outcome.Busy].
 *
 * - [incremental]: consume the Changes API from the persisted token; on first
 *   run (or an expired token) upload a bounded 30-day window and save a
 *   fresh token for next time.
 * - [backfill]: read up to 1825 days newest-first in 30-day windows, each
 *   window uploaded on its own.
 *
 * The Changes token and `last_sync_ts` are saved only after every group in
 * the run was uploaded; any failure leaves both untouched.
 */
class SyncEngine(context: Context) {
    /**
     * All collaborators are built from the application context, so the engine keeps no reference
     * to the caller's context.
     */
    private val appContext = context.applicationContext
    private val store = TokenStore(appContext)
    private val repository = HealthConnectRepository(appContext)
    private val mapper = RecordMapper()

    /**
     * Device details are captured once, when the engine is built, and that includes the provider
     * version query.
     */
    private val uploader = Uploader(
        store,
        DeviceInfo(
            model = Build.MODEL ?: "unknown",
            android = Build.VERSION.SDK_INT,
            healthConnect = repository.providerVersion(),
        ),
    )

    /**
     * Done.changed is the mapped-sample count for incremental runs, but backfill fills it from the
     * merged report's received value.
     */
    sealed interface Outcome {
        data class Done(val report: SyncReport, val changed: Int) : Outcome
        data object NoToken : Outcome
        data object TokenRejected : Outcome
        data object SchemaUnsupported : Outcome
        data object NoPermissions : Outcome
        data object Unavailable : Outcome
        data class Transient(val message: String) : Outcome
        data class Failed(val message: String) : Outcome
        data object Busy : Outcome
    }

    /**
     * Sent once per non-empty window before that window uploads, then once more with zero
     * timestamps, zero records and finished set, where windowIndex equals the number of windows
     * uploaded.
     */
    data class BackfillProgress(
        val windowIndex: Int,
        val windowStartTs: Long,
        val windowEndTs: Long,
        val records: Int,
        val finished: Boolean,
    )

    /** One batch round-trip's outcome, or the reason it cannot advance state. */
    private sealed interface Stage {
        /**
         * uploaded sums the mapped samples across every group that produced any.
         */
        data class Ok(val report: SyncReport, val uploaded: Int) : Stage
        data class Stop(val outcome: Outcome) : Stage
    }

    suspend fun incremental(): Outcome {
        // tryLock does not suspend, so a second caller gets Busy at once instead of queueing, and
        // unlock is reached only after a successful lock.
        if (!SYNC_LOCK.tryLock()) return Outcome.Busy
        return try {
            incrementalLocked()
        } finally {
            SYNC_LOCK.unlock()
        }
    }

    private suspend fun incrementalLocked(): Outcome {
        // Gate order matters: a missing credential wins over a schema block, and a schema block
        // wins over an unavailable provider.
        if (!store.hasCredentials()) return Outcome.NoToken
        if (store.schemaBlocked()) return Outcome.SchemaUnsupported
        if (repository.availability() != HealthConnectRepository.Availability.AVAILABLE) {
            return Outcome.Unavailable
        }
        val enabled = enabledTypes() ?: return Outcome.NoPermissions

        val now = Instant.now()
        val token = store.changesToken()
        if (token == null) {
            // First run: bounded window. The token is minted before the read and saved afterwards,
            // so records written while the window uploads come with the next changes.
            val nextToken = runCatching { repository.changesToken(enabled) }
                .onFailure { SafeLog.error("changes token failed", it) }
            val start = now.minus(FIRST_WINDOW_DAYS, ChronoUnit.DAYS)
            val grouped = try {
                readGroups(enabled, start, now)
            } catch (e: Throwable) {
                return Outcome.Transient(e.javaClass.simpleName)
            }
            return when (val stage = uploadGroups(grouped, start.toEpochMilli(), now.toEpochMilli(), backfill = false)) {
                is Stage.Stop -> stage.outcome
                is Stage.Ok -> {
                    // A failure to mint the token is only logged and Done is still returned, so
                    // the next run finds no token and repeats this 30-day window.
                    nextToken.onSuccess { store.saveChangesToken(it) }
                    store.saveLastSyncTs(now.toEpochMilli())
                    persistReport(stage.report)
                    Outcome.Done(stage.report, stage.uploaded)
                }
            }
        }

        // Any error from the Changes call becomes Transient carrying the exception class name, and
        // neither the token nor the last-sync stamp is touched.
        val changes = try {
            repository.changes(token)
        } catch (e: Throwable) {
            SafeLog.error("getChanges failed", e)
            return Outcome.Transient(e.javaClass.simpleName)
        }
        // The expired token is cleared before the fallback so that a fallback which fails still
        // leaves the next run on the no-token path.
        if (changes.tokenExpired) {
            SafeLog.warn("changes token expired; falling back to a full window")
            store.clearChangesToken()
            return fallbackWindow(enabled, now)
        }

        // Records of unknown types are dropped.
        val grouped = changes.records
            .mapNotNull { record -> HealthType.forRecord(record)?.let { it to record } }
            .groupBy({ it.first }, { it.second })
        // Window start = last sync − 1h (or one day back without a last sync),
        // never below zero.
        val windowStartTs = ((store.lastSyncTs().takeIf { it > 0 }
            ?: now.minus(1, ChronoUnit.DAYS).toEpochMilli()) - OVERLAP_MS).coerceAtLeast(0L)

        // Sleep is re-read over the last SLEEP_REREAD_DAYS on every run and
        // merged with whatever the changes page already returned.
        val groupedWithSleep = if (enabled.contains(HealthType.SLEEP)) {
            // A failed sleep re-read yields an empty list, so the run falls back to whatever sleep
            // the changes page held.
            val recentSleep = try {
                repository.readWindow(
                    HealthType.SLEEP,
                    start = now.minus(SLEEP_REREAD_DAYS, ChronoUnit.DAYS),
                    end = now,
                )
            } catch (_: SecurityException) {
                SafeLog.warn("read sleep: permission denied")
                emptyList()
            } catch (t: Throwable) {
                SafeLog.error("read sleep failed", t)
                emptyList()
            }
            if (recentSleep.isEmpty()) {
                grouped
            } else {
                // Dedupe by id: a session that the changes page already
                // returned would otherwise upload twice.
                val existing = grouped[HealthType.SLEEP].orEmpty()
                // The changes-page records come first, so their copy of a shared id is kept; for
                // example, existing [a, b] plus recent [b, c] filters to [a, b, c] because add
                // returns false for the second b.
                val seen = HashSet<String>()
                // Map plus replaces the SLEEP entry and leaves the other groups as they were.
                grouped + (HealthType.SLEEP to
                    (existing + recentSleep).filter { seen.add(it.metadata.id) })
            }
        } else {
            grouped
        }
        // With a stored last sync of 10,000,000 ms, the window start is 10,000,000 − 3,600,000 =
        // 6,400,000; with none, it is one day and one hour before now.
        return when (val stage = uploadGroups(groupedWithSleep, windowStartTs, now.toEpochMilli(), backfill = false)) {
            is Stage.Stop -> stage.outcome
            is Stage.Ok -> {
                // The next token is saved only here, after every group succeeded, so a failed
                // upload replays the same changes page.
                store.saveChangesToken(changes.nextToken)
                store.saveLastSyncTs(now.toEpochMilli())
                persistReport(stage.report)
                // Deletions are counted and logged only; nothing is sent for them.
                if (changes.deleted > 0) {
                    SafeLog.info("changes: ${changes.deleted} deletions ignored")
                }
                Outcome.Done(stage.report, stage.uploaded)
            }
        }
    }

    /**
     * Mirrors the first-run path; if minting the token fails here, the token stays cleared and the
     * next run takes this fallback again.
     */
    private suspend fun fallbackWindow(enabled: List<HealthType>, now: Instant): Outcome {
        val nextToken = runCatching { repository.changesToken(enabled) }
        val start = now.minus(FIRST_WINDOW_DAYS, ChronoUnit.DAYS)
        val grouped = try {
            readGroups(enabled, start, now)
        } catch (e: Throwable) {
            return Outcome.Transient(e.javaClass.simpleName)
        }
        return when (val stage = uploadGroups(grouped, start.toEpochMilli(), now.toEpochMilli(), backfill = false)) {
            is Stage.Stop -> stage.outcome
            is Stage.Ok -> {
                nextToken.onSuccess { store.saveChangesToken(it) }
                store.saveLastSyncTs(now.toEpochMilli())
                persistReport(stage.report)
                Outcome.Done(stage.report, stage.uploaded)
            }
        }
    }

    /**
     * Backfill: newest-first, 30-day windows, every enabled type per window,
     * each window uploaded on its own. Stops at the first window without
     * records.
     */
    suspend fun backfill(onProgress: (BackfillProgress) -> Unit = {}): Outcome {
        if (!SYNC_LOCK.tryLock()) return Outcome.Busy
        return try {
            backfillLocked(onProgress)
        } finally {
            SYNC_LOCK.unlock()
        }
    }

    /**
     * Backfill does not consult the stored schema block; an unsupported schema is detected only
     * from an upload result.
     */
    private suspend fun backfillLocked(onProgress: (BackfillProgress) -> Unit): Outcome {
        if (!store.hasCredentials()) return Outcome.NoToken
        if (repository.availability() != HealthConnectRepository.Availability.AVAILABLE) {
            return Outcome.Unavailable
        }
        val enabled = enabledTypes() ?: return Outcome.NoPermissions

        val now = Instant.now()
        // The token is minted before the first window is read, so records written while the
        // windows upload come with the next changes.
        val nextToken = runCatching { repository.changesToken(enabled) }
            .onFailure { SafeLog.error("changes token failed", it) }
        // Windows step back 30 days from now, so 1825 days needs 61 windows and the last one spans
        // now−1830 to now−1800 days.
        val oldest = now.minus(MAX_LOOKBACK_DAYS, ChronoUnit.DAYS)
        // total merges every window's report, so the final Done and stored report cover the whole
        // backfill.
        var total = SyncReport(completedAt = System.currentTimeMillis())
        var windowIndex = 0
        var end = now
        while (end.isAfter(oldest)) {
            val start = end.minus(WINDOW_DAYS, ChronoUnit.DAYS)
            val grouped = try {
                readGroups(enabled, start, end)
            } catch (e: Throwable) {
                return Outcome.Transient(e.javaClass.simpleName)
            }
            val recordCount = grouped.values.sumOf { it.size }
            // A single 30-day gap with no records ends the loop, and the run is still treated as
            // complete.
            if (recordCount == 0) break
            onProgress(BackfillProgress(windowIndex, start.toEpochMilli(), end.toEpochMilli(), recordCount, finished = false))
            SafeLog.info("backfill window $windowIndex: $recordCount records")
            // A stopped window returns at once without setting backfill_done, so a rerun starts
            // again from now and re-uploads the newer windows.
            when (val stage = uploadGroups(grouped, start.toEpochMilli(), end.toEpochMilli(), backfill = true)) {
                is Stage.Stop -> return stage.outcome
                is Stage.Ok -> total = total.mergedWith(stage.report)
            }
            windowIndex++
            end = start
        }

        // Every window uploaded: save the changes token, stamp last sync,
        // and only now flip backfill_done.
        nextToken.onSuccess { store.saveChangesToken(it) }
        // The stamp is the completion time rather than the start instant, so records written while
        // the backfill ran fall before the next incremental window start only if the one-hour
        // overlap does not reach them.
        store.saveLastSyncTs(System.currentTimeMillis())
        store.saveBackfillDone(true)
        persistReport(total)
        onProgress(BackfillProgress(windowIndex, 0, 0, 0, finished = true))
        return Outcome.Done(total, total.received)
    }

    /** Types whose permission is granted, or null when there are none. */
    private suspend fun enabledTypes(): List<HealthType>? {
        val granted = repository.grantedPermissions()
        return HealthType.entries.filter { it.permission in granted }.ifEmpty { null }
    }

    private suspend fun readGroups(
        enabled: List<HealthType>,
        start: Instant,
        end: Instant,
    ): Map<HealthType, List<Record>> {
        // Only non-empty lists are stored, so record counts and the lookup in uploadGroups need no
        // empty checks.
        val out = LinkedHashMap<HealthType, List<Record>>()
        for (type in enabled) {
            // A read without permission looks the same as an empty one; any other failure is thrown
            // on, so the caller stops the run instead of taking the window for an empty one.
            val records = try {
                repository.readWindow(type, start, end)
            } catch (_: SecurityException) {
                // No permission: skip, the type simply posts no groups.
                SafeLog.warn("read ${type.batchKey}: permission denied")
                emptyList()
            } catch (t: Throwable) {
                SafeLog.error("read ${type.batchKey} failed", t)
                throw t
            }
            if (records.isNotEmpty()) out[type] = records
        }
        return out
    }

    /**
     * Maps and uploads each group in HealthType order. The first failed
     * upload stops the run; an unsupported schema is persisted as blocked.
     */
    private suspend fun uploadGroups(
        grouped: Map<HealthType, List<Record>>,
        windowStartTs: Long,
        windowEndTs: Long,
        backfill: Boolean,
    ): Stage {
        var report = SyncReport(completedAt = System.currentTimeMillis())
        var uploaded = 0
        for (type in HealthType.entries) {
            val records = grouped[type] ?: continue
            // A record may map to zero or several samples, and a group whose samples all vanish
            // sends no batch.
            val samples = records.flatMap { mapper.map(type, it) }
            if (samples.isEmpty()) continue
            // Counted before the upload; on a stop the count is discarded along with the partial
            // report.
            uploaded += samples.size
            // Each group is one batch, and any groups uploaded before a stop will be sent again on
            // the next run because state did not advance.
            when (val result = uploader.upload(type, samples, windowStartTs, windowEndTs, backfill)) {
                is Uploader.Result.Success -> report = report.mergedWith(
                    SyncReport(
                        counts = result.response.counts,
                        rejections = result.response.rejected,
                        requests = 1,
                        completedAt = System.currentTimeMillis(),
                    ),
                )
                Uploader.Result.TokenRejected -> return Stage.Stop(Outcome.TokenRejected)
                Uploader.Result.SchemaUnsupported -> {
                    // Once saved, every later incremental run returns SchemaUnsupported at its
                    // gate without reading Health Connect.
                    store.saveSchemaBlocked(true)
                    return Stage.Stop(Outcome.SchemaUnsupported)
                }
                is Uploader.Result.Transient -> return Stage.Stop(Outcome.Transient(result.message))
                is Uploader.Result.Permanent -> return Stage.Stop(Outcome.Failed(result.message))
            }
        }
        return Stage.Ok(report, uploaded)
    }

    /**
     * An empty report leaves the previously stored report in place, so lastReport keeps showing
     * the last run that uploaded something.
     */
    private fun persistReport(report: SyncReport) {
        if (report.counts.isNotEmpty()) store.saveReport(report)
    }

    fun lastReport(): Map<String, BatchCounts> = store.reportCounts()

    /**
     * The lock lives in the companion, so it is shared by every SyncEngine instance in the
     * process.
     */
    companion object {
        private const val WINDOW_DAYS = 30L
        // 1825 days is five years of 365 days, the oldest instant backfill aims for.
        private const val MAX_LOOKBACK_DAYS = 1825L
        // Used for the first incremental run and for the fallback after an expired token.
        private const val FIRST_WINDOW_DAYS = 30L

        /** Re-read horizon for sleep sessions on every incremental run. */
        private const val SLEEP_REREAD_DAYS = 14L

        /** Overlap subtracted from the last sync time for the incremental window start. */
        private const val OVERLAP_MS = 60L * 60 * 1000L

        // One sync at a time, process-wide.
        private val SYNC_LOCK = Mutex()
    }
}
