/*
 * Keeps the bridge's API credentials, incremental changes token and sync bookkeeping in two
 * SharedPreferences files. Secret values go through a lazily opened encrypted store, and every
 * secret read or write quietly does nothing when that store could not be opened, so callers get
 * null or false instead of an exception. Flags, timestamps and the last sync report live in a
 * plain private file. A report is split into a JSON map of counts plus two number keys, written
 * together and read back one key at a time.
 */
package uk.dravifen.glucose.healthbridge.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import uk.dravifen.glucose.healthbridge.data.model.BatchCounts
import uk.dravifen.glucose.healthbridge.data.model.SyncReport
import uk.dravifen.glucose.healthbridge.util.SafeLog

/**
 * Credential + sync-state storage.
 *
 * The client id + secret live in encrypted preferences (AES-256-GCM master key). If the
 * encrypted prefs cannot be opened on a device the secure prefs resolve to null and credentials
 * are simply not held ([hasCredentials] is false). Non-secret sync state is always available in
 * plain prefs so bookkeeping keeps working even then.
 */
class TokenStore(context: Context) {

    /**
     * Only the application context is kept, so the store never holds on to the caller's own
     * context.
     */
    private val appContext = context.applicationContext

    private val state: SharedPreferences =
        appContext.getSharedPreferences("health_bridge_state", Context.MODE_PRIVATE)

    /**
     * Lenient decoding lets reportCounts read stored JSON that carries fields BatchCounts does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Opens the encrypted secure prefs, or null if they cannot be opened. */
    private fun openSecure(): SharedPreferences? = try {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES256_SIV, so the same name always finds the same stored
        // entry, while values use AES256_GCM.
        EncryptedSharedPreferences.create(
            appContext,
            "health_bridge_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (t: Throwable) {
        // Catching Throwable rather than Exception turns errors as well as exceptions from key or
        // file creation into a null store.
        SafeLog.error("encrypted preferences unavailable", t)
        null
    }

    // Opened at most once; null = secure prefs unavailable (not retried, so we never throw per call).
    private val secure: SharedPreferences? by lazy { openSecure() }

    /**
     * Both values must be present and non-blank, so a secret saved as "  " (trimmed to "") counts
     * as absent.
     */
    fun hasCredentials(): Boolean = !clientId().isNullOrBlank() && !clientSecret().isNullOrBlank()

    fun clientId(): String? = secure?.getString(KEY_CLIENT_ID, null)
    fun clientSecret(): String? = secure?.getString(KEY_CLIENT_SECRET, null)

    /**
     * Values are trimmed, so " id " is saved as "id"; with no secure store nothing is written and
     * hasCredentials stays false.
     */
    fun saveCredentials(clientId: String, clientSecret: String) {
        secure?.edit()
            ?.putString(KEY_CLIENT_ID, clientId.trim())
            ?.putString(KEY_CLIENT_SECRET, clientSecret.trim())
            ?.apply()
    }

    fun clearCredentials() {
        secure?.edit()
            ?.remove(KEY_CLIENT_ID)
            ?.remove(KEY_CLIENT_SECRET)
            ?.apply()
        // Clearing the credentials also drops the stored change token.
        clearChangesToken()
    }

    // Held in the encrypted secure store (like credentials). If the secure prefs are unavailable,
    // it is simply not persisted rather than written in cleartext.
    fun changesToken(): String? = secure?.getString(KEY_CHANGES_TOKEN, null)
    /**
     * Writes are dropped when the secure store is unavailable, and changesToken then returns null.
     */
    fun saveChangesToken(token: String) { secure?.edit()?.putString(KEY_CHANGES_TOKEN, token)?.apply() }
    fun clearChangesToken() { secure?.edit()?.remove(KEY_CHANGES_TOKEN)?.apply() }

    /**
     * 0 means no sync has been recorded.
     */
    fun lastSyncTs(): Long = state.getLong(KEY_LAST_SYNC, 0L)
    fun saveLastSyncTs(ts: Long) { state.edit().putLong(KEY_LAST_SYNC, ts).apply() }

    fun backfillDone(): Boolean = state.getBoolean(KEY_BACKFILL_DONE, false)
    fun saveBackfillDone(done: Boolean) { state.edit().putBoolean(KEY_BACKFILL_DONE, done).apply() }

    fun liveEnabled(): Boolean = state.getBoolean(KEY_LIVE_ENABLED, false)
    fun saveLiveEnabled(enabled: Boolean) { state.edit().putBoolean(KEY_LIVE_ENABLED, enabled).apply() }

    fun schemaBlocked(): Boolean = state.getBoolean(KEY_SCHEMA_BLOCKED, false)
    fun saveSchemaBlocked(blocked: Boolean) { state.edit().putBoolean(KEY_SCHEMA_BLOCKED, blocked).apply() }

    /** Persist the most recent sync report. */
    fun saveReport(report: SyncReport) {
        // All three keys go through one editor and one apply, so they are committed together.
        state.edit()
            .putString(KEY_REPORT, json.encodeToString(REPORT_SERIALIZER, report.counts))
            .putLong(KEY_REPORT_AT, report.completedAt)
            .putInt(KEY_REPORT_REQUESTS, report.requests)
            .apply()
    }

    fun reportCounts(): Map<String, BatchCounts> {
        val raw = state.getString(KEY_REPORT, null) ?: return emptyMap()
        // A missing key and JSON that fails to decode both give an empty map, not an exception.
        return runCatching { json.decodeFromString(REPORT_SERIALIZER, raw) }.getOrDefault(emptyMap())
    }

    fun reportAt(): Long = state.getLong(KEY_REPORT_AT, 0L)
    fun reportRequests(): Int = state.getInt(KEY_REPORT_REQUESTS, 0)

    private companion object {
        const val KEY_CLIENT_ID = "cf_client_id"
        const val KEY_CLIENT_SECRET = "cf_client_secret"
        const val KEY_CHANGES_TOKEN = "changes_token"
        const val KEY_LAST_SYNC = "last_sync_ts"
        const val KEY_BACKFILL_DONE = "backfill_done"
        const val KEY_LIVE_ENABLED = "live_enabled"
        const val KEY_SCHEMA_BLOCKED = "schema_blocked"
        const val KEY_REPORT = "last_report_counts"
        const val KEY_REPORT_AT = "last_report_at"
        const val KEY_REPORT_REQUESTS = "last_report_requests"

        // saveReport and reportCounts share this serializer, so the stored JSON shape matches on
        // both sides.
        val REPORT_SERIALIZER =
            MapSerializer(String.serializer(), BatchCounts.serializer())
    }
}
