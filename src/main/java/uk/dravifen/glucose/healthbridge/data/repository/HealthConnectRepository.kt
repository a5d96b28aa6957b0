/*
 * Wraps the Health Connect client for a sync layer: it reports whether the SDK can be used, builds
 * and checks the permission set, reads records for one health type over a caller-chosen time
 * window, and drains the change feed from a saved token. Window reads go through readWindow, which
 * calls the paged readRange and, if Health Connect rejects the range, retries in day and then hour
 * slices. The client is created on first use, so availability() and providerVersion() never touch
 * it. Change sweeps return the next token, which the caller must persist for the following
 * changes() call.
 */
package uk.dravifen.glucose.healthbridge.data.repository

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.util.SafeLog

/**
 * Thin wrapper over [HealthConnectClient]: permission queries, a window read
 * per record type, and a change-feed sweep.
 *
 * Callers pass the `Instant`s they want, keeping window math outside this class.
 */
class HealthConnectRepository(private val context: Context) {

    enum class Availability {
        /** SDK present; Health Connect app installed and current. */
        AVAILABLE,

        /** SDK present but the provider needs an update. */
        UPDATE_REQUIRED,

        /** Health Connect is not installed/supported on this device. */
        UNAVAILABLE,
    }

    /** Change-feed results plus the token to persist for the next run. */
    data class ChangePage(
        val records: List<Record>,
        val nextToken: String,
        /** Count of deletions seen in the feed. */
        val deleted: Int,
        val tokenExpired: Boolean,
    )

    // Lazy so that constructing the repository does not create the client.
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    /**
     * Any exception from the status query is mapped to SDK_UNAVAILABLE, so this method never
     * throws and any unrecognised status code also lands on UNAVAILABLE.
     */
    fun availability(): Availability = when (
        runCatching { HealthConnectClient.getSdkStatus(context) }
            .getOrDefault(HealthConnectClient.SDK_UNAVAILABLE)
    ) {
        HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.UPDATE_REQUIRED
        else -> Availability.UNAVAILABLE
    }

    /** Every permission this app requests: each type's permission plus history and background reads. */
    fun requiredPermissions(types: List<HealthType> = HealthType.entries): Set<String> =
        buildSet {
            // Building into a set means types that share a permission produce one entry.
            types.forEach { add(it.permission) }
            add(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
            add(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        }

    /** The currently-granted permissions, or an empty set if they can't be queried. */
    suspend fun grantedPermissions(): Set<String> =
        runCatching { client.permissionController.getGrantedPermissions() }.getOrDefault(emptySet())

    /**
     * Read every [type] record whose time falls in [[start], [end]).
     *
     * If Health Connect rejects the range with IllegalArgumentException, the
     * window is retried in daily chunks and, for any day that still fails,
     * split further into hours — skipping only hours that can't be read.
     */
    suspend fun readWindow(type: HealthType, start: Instant, end: Instant): List<Record> {
        // The full window is tried first; slicing happens only after an IllegalArgumentException,
        // and other exceptions propagate to the caller.
        return try {
            readRange(type, start, end)
        } catch (e: IllegalArgumentException) {
            SafeLog.warn("read ${type.batchKey}: ${e.message}; retrying daily")
            val records = mutableListOf<Record>()
            var dayCursor = start
            var unreadableDays = 0
            var unreadableHours = 0
            while (dayCursor.isBefore(end)) {
                // The last slice is clamped to end. For example, start at day 1 00:00 and end at
                // day 3 12:00 gives slices day 1, day 2, and day 3 00:00 to 12:00.
                val dayEnd = minOf(dayCursor.plus(1, ChronoUnit.DAYS), end)
                try {
                    records += readRange(type, dayCursor, dayEnd)
                } catch (e: IllegalArgumentException) {
                    // This counts a day whose single read failed, even if every one of its hours
                    // later reads successfully.
                    unreadableDays++
                    // Retry the failed day hour by hour so only the unreadable
                    // hour(s) are skipped, not the whole day.
                    var hourCursor = dayCursor
                    while (hourCursor.isBefore(dayEnd)) {
                        val hourEnd = minOf(hourCursor.plus(1, ChronoUnit.HOURS), dayEnd)
                        try {
                            records += readRange(type, hourCursor, hourEnd)
                        } catch (e: IllegalArgumentException) {
                            // Records in a skipped hour are dropped without error. The failure is
                            // only counted for the summary warning.
                            unreadableHours++
                        }
                        hourCursor = hourEnd
                    }
                }
                // Advancing by the clamped end guarantees the loop finishes exactly at end, with
                // no overlap between slices.
                dayCursor = dayEnd
            }
            if (unreadableDays > 0) {
                SafeLog.warn(
                    "read ${type.batchKey}: $unreadableDays day(s) unreadable, " +
                        "$unreadableHours hour(s) skipped after hourly retry",
                )
            }
            // Records are concatenated in slice order, and each slice is ascending, so the list
            // stays in time order.
            records
        }
    }

    /**
     * The cast lets the request's type parameter be Record. It relies on recordClass naming a
     * Record subclass.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun readRange(type: HealthType, start: Instant, end: Instant): List<Record> {
        val out = mutableListOf<Record>()
        var pageToken: String? = null
        // Pages are followed until the response returns no page token, so the whole range comes
        // back in one list.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type.recordClass as KClass<Record>,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    ascendingOrder = true,
                    pageSize = PAGE_SIZE,
                    pageToken = pageToken,
                ),
            )
            out += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        return out
    }

    /** Obtain the change-feed baseline token for [types]. */
    suspend fun changesToken(types: List<HealthType>): String =
        client.getChangesToken(ChangesTokenRequest(types.map { it.recordClass }.toSet()))

    /** Drain every page of changes since [token]; returns all upserted records + next token. */
    suspend fun changes(token: String): ChangePage {
        var current = token
        val upserted = mutableListOf<Record>()
        var deleted = 0
        var expired = false
        // Pages are fetched until hasMore is false. Each request uses the token returned by the
        // previous page.
        do {
            val response = client.getChanges(current)
            for (change in response.changes) {
                // Only upserted records are kept. A deletion adds just one to the count, with no
                // record id.
                when (change) {
                    is UpsertionChange -> upserted += change.record
                    is DeletionChange -> deleted++
                }
            }
            current = response.nextChangesToken
            // Expiry is sticky across pages, so one expired page marks the whole sweep as expired.
            expired = expired || response.changesTokenExpired
        } while (response.hasMore)
        // The returned token comes from the last page, so saving it resumes after every change
        // drained here.
        return ChangePage(upserted, current, deleted, expired)
    }

    /** Installed provider version, or "unknown" if the app is absent or reports none. */
    fun providerVersion(): String = runCatching {
        // A missing package throws inside runCatching, and a null versionName is also turned into
        // "unknown".
        context.packageManager.getPackageInfo(PROVIDER_PACKAGE, 0).versionName ?: "unknown"
    }.getOrDefault("unknown")

    private companion object {
        // The package name of the Health Connect provider app, used only for the version lookup.
        const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"

        // Records requested per page.
        const val PAGE_SIZE = 1000
    }
}
