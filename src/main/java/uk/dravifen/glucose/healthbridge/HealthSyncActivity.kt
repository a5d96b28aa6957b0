/*
 * Drives a single screen that shows Health Connect availability, whether credentials are stored,
 * the last sync time, per-type permission marks and upload counts, all re-read from TokenStore and
 * the repository each time render() runs. A sync runs SyncEngine on the IO dispatcher: it
 * backfills if the store says backfill is not done, and runs incrementally otherwise. The syncing
 * flag blocks overlapping runs, and the outcome comes back to the main thread as a toast followed
 * by render(). The live switch persists its state and starts or stops LiveSyncService.
 * setLiveSwitch raises suppressSwitch so that moving the switch from code skips that listener. The
 * settings dialog writes or clears the credentials.
 */
package uk.dravifen.glucose.healthbridge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.dravifen.glucose.healthbridge.data.SyncEngine
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository
import uk.dravifen.glucose.healthbridge.data.store.TokenStore
import uk.dravifen.glucose.healthbridge.databinding.ActivityHealthSyncBinding
import uk.dravifen.glucose.healthbridge.databinding.DialogSettingsBinding
import uk.dravifen.glucose.healthbridge.service.LiveSyncService
import uk.dravifen.glucose.healthbridge.util.SafeLog

/**
 * Minimal UI: health status, Health Connect permission grants, one-click sync
 * (with first-run backfill), live-mode switch (saved in the token store and
 * takes effect the moment the user touches the switch), a probe log to verify
 * which data types return samples, and a settings dialog for the bridge
 * client_id/secret.
 */
class HealthSyncActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first render(); every other use comes from callbacks that
     * run after that.
     */
    private lateinit var binding: ActivityHealthSyncBinding
    /**
     * Lazy, so the store and repository are built on first access from onCreate or later rather
     * than while the Activity is being constructed.
     */
    private val store by lazy { TokenStore(this) }
    private val repository by lazy { HealthConnectRepository(this) }

    /**
     * True from the start of startSync until its coroutine finishes on the main thread; both
     * manual and automatic syncs check it.
     */
    private var syncing = false
    /**
     * Raised only while setLiveSwitch writes the widget, so the change listener can tell
     * code-driven updates from user taps.
     */
    private var suppressSwitch = false

    // One automatic sync per Activity instance. onResume fires on first launch and
    // on every return from background; this flag stops relaunches re-syncing.
    private var autoSyncRequested = false

    /**
     * Registered as a field initializer so it exists before the Activity starts, as the Activity
     * Result API requires; the callback re-renders so the permission marks refresh.
     */
    private val permissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        SafeLog.info("permission result: ${granted.size} granted")
        render()
        probe()
    }

    /**
     * The result is ignored; nothing on this screen depends on whether notifications were allowed.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHealthSyncBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        binding.btnGrant.setOnClickListener {
            permissionLauncher.launch(repository.requiredPermissions())
        }

        binding.btnSyncNow.setOnClickListener { startSync() }

        binding.btnSettings.setOnClickListener { showSettings() }

        binding.switchLive.setOnCheckedChangeListener { _, on ->
            if (suppressSwitch) return@setOnCheckedChangeListener
            // Saved before the service is started or stopped, so the next render() reads back the
            // same state and does not flip the switch.
            store.saveLiveEnabled(on)
            val intent = Intent(this, LiveSyncService::class.java)
            if (on) {
                // The permission request is asynchronous, so the service is started right away
                // whatever the user answers.
                ensureNotificationPermission()
                ContextCompat.startForegroundService(this, intent)
            } else {
                stopService(intent)
            }
        }

        // Android 13+: ask for notification permission up front; the user can
        // still decline.
        ensureNotificationPermission()

        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-reading everything here picks up changes made while the screen was in the background,
        // such as permission grants or a sync by the live service.
        render()
        maybeAutoSync()
    }

    // Auto-sync at most once per activity lifetime. Skipped when there are no
    // credentials or the schema gate has tripped.
    private fun maybeAutoSync() {
        if (autoSyncRequested) return
        // Set before the checks below, so a skipped attempt also counts and this instance never
        // retries.
        autoSyncRequested = true
        if (syncing) return
        if (!store.hasCredentials() || store.schemaBlocked()) return
        // Only sync automatically on the very first run or once the last sync is
        // older than AUTO_SYNC_MIN_AGE_MS.
        val lastSync = store.lastSyncTs()
        // lastSync of 0 means never synced and always proceeds; for example, 90 000 ms elapsed is
        // at most 120 000 and skips, while 180 000 ms runs a sync.
        if (lastSync != 0L && System.currentTimeMillis() - lastSync <= AUTO_SYNC_MIN_AGE_MS) return
        startSync(silent = true)
    }

    private fun render() {
        binding.tvAvailability.text = when (repository.availability()) {
            HealthConnectRepository.Availability.AVAILABLE -> "Health Connect: available"
            HealthConnectRepository.Availability.UPDATE_REQUIRED -> "Health Connect: update the Health Connect app"
            HealthConnectRepository.Availability.UNAVAILABLE -> "Health Connect: not available on this device"
        }

        binding.tvToken.text = if (store.hasCredentials()) "Bridge token: configured"
        else "Bridge token: not configured"

        val lastSync = store.lastSyncTs()
        binding.tvLastSync.text = if (lastSync == 0L) "Last sync: never"
        else "Last sync: ${relative(lastSync)}"

        // Goes through setLiveSwitch so that restoring the saved state does not save it again or
        // restart the service.
        setLiveSwitch(store.liveEnabled())
        binding.tvLiveState.text = if (store.liveEnabled())
            "Live mode is on: polling every 60 seconds. Stops after 30 minutes idle."
        else getString(R.string.live_caveat)

        renderReport()

        // grantedPermissions suspends, so this part fills in after the rest of render() has
        // already set its text.
        lifecycleScope.launch { renderPermissions() }
    }

    private fun renderReport() {
        // Map from batch key to counts; an empty map is the only case that shows the placeholder.
        val report = store.reportCounts()
        if (report.isEmpty()) {
            binding.tvReport.text = "No uploads yet."
            return
        }
        val sb = StringBuilder()
        // Keys are sorted for a stable order, and %-16s left-aligns each key in 16 columns so a
        // 7-character key gets 9 trailing spaces.
        report.entries.sortedBy { it.key }.forEach { (batchKey, c) ->
            sb.append("%-16s in %d  dup %d  rej %d\n".format(batchKey, c.inserted, c.duplicates, c.rejected))
        }
        // The total sums inserted only; duplicates and rejects appear per row but not in the
        // total.
        val total = report.values.sumOf { it.inserted }
        sb.append("\ntotal inserted: ").append(total)
            .append("\nlast upload: ").append(relative(store.reportAt()))
        binding.tvReport.text = sb.toString()
    }

    private suspend fun renderPermissions() {
        val granted = repository.grantedPermissions()
        val sb = StringBuilder()
        for (type in HealthType.entries) {
            val mark = if (type.permission in granted) "\u2713" else "\u2717"
            sb.append(mark).append(' ').append(type.batchKey).append('\n')
        }
        // History access has no HealthType entry, so it is checked by its permission string and
        // listed on its own line.
        val historyMark = if (HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY in granted) "\u2713" else "\u2717"
        sb.append(historyMark).append(" history (backfill)")
        binding.tvPermissions.text = sb.toString()
    }

    // Probe: read each type over the last 30 days and log the count (-1 when the
    // read fails). Logcat only.
    private fun probe() {
        lifecycleScope.launch {
            val now = Instant.now()
            val windowStart = now.minus(30, ChronoUnit.DAYS)
            for (type in HealthType.entries) {
                // Any exception from readWindow becomes -1, so one failing type does not stop the
                // loop over the rest.
                val count = runCatching {
                    repository.readWindow(type, windowStart, now).size
                }.getOrDefault(-1)
                SafeLog.info("probe ${type.batchKey}: $count")
            }
            SafeLog.info("probe done")
        }
    }

    private fun startSync(silent: Boolean = false) {
        if (syncing) return
        // Checked before the flags are raised, so a missing token never leaves the spinner
        // showing.
        if (!store.hasCredentials()) {
            Toast.makeText(this, "Add the bridge token first", Toast.LENGTH_LONG).show()
            return
        }
        syncing = true
        binding.progressBar.visibility = View.VISIBLE
        binding.btnSyncNow.isEnabled = false
        // Read once before launching, so the whole run takes either the backfill path or the
        // incremental path.
        val needBackfill = !store.backfillDone()

        lifecycleScope.launch {
            val engine = SyncEngine(this@HealthSyncActivity)
            // The engine runs off the main thread; the code after withContext resumes on
            // lifecycleScope's main dispatcher, which makes the view updates below legal.
            val outcome = withContext(Dispatchers.IO) {
                if (needBackfill) {
                    // The progress callback fires on the IO thread, so the view update is posted
                    // to the UI thread.
                    engine.backfill { progress ->
                        // backfill reports from an IO thread
                        runOnUiThread { showBackfill(progress) }
                    }
                } else {
                    engine.incremental()
                }
            }
            syncing = false
            binding.progressBar.visibility = View.GONE
            binding.btnSyncNow.isEnabled = true
            // Hidden as soon as the run ends, so a "Backfill complete" line is replaced by the
            // outcome toast.
            binding.tvBackfill.visibility = View.GONE
            showOutcome(outcome, silent)
            render()
        }
    }

    private fun showBackfill(progress: SyncEngine.BackfillProgress) {
        binding.tvBackfill.visibility = View.VISIBLE
        // windowIndex is zero-based, so index 0 is shown as "window 1".
        binding.tvBackfill.text = if (progress.finished) "Backfill complete"
        else "Backfill window ${progress.windowIndex + 1}: ${progress.records} records"
    }

    // `silent` is for automatic syncs: only a rejected token or an unsupported
    // schema is still shown.
    private fun showOutcome(outcome: SyncEngine.Outcome, silent: Boolean = false) {
        val message = when (outcome) {
            is SyncEngine.Outcome.Done ->
                "Sync done: ${outcome.report.inserted} inserted, ${outcome.report.duplicates} duplicates, ${outcome.report.rejected} rejected"
            SyncEngine.Outcome.NoToken -> "Add the bridge token first"
            SyncEngine.Outcome.NoPermissions -> "No Health Connect permissions granted"
            SyncEngine.Outcome.Unavailable -> "Health Connect is not available on this device"
            SyncEngine.Outcome.TokenRejected -> "Bridge token rejected (403)"
            SyncEngine.Outcome.SchemaUnsupported -> "Server needs a newer app version"
            SyncEngine.Outcome.Busy -> "A sync is already running"
            is SyncEngine.Outcome.Transient -> "Network problem: ${outcome.message}"
            is SyncEngine.Outcome.Failed -> "Sync failed: ${outcome.message}"
        }
        // These two outcomes need the user to change settings or update the app, so they are
        // toasted even for silent syncs.
        val serious = outcome is SyncEngine.Outcome.TokenRejected ||
            outcome is SyncEngine.Outcome.SchemaUnsupported
        if (silent && !serious) return
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun showSettings() {
        val dialogBinding = DialogSettingsBinding.inflate(layoutInflater)
        // Save and Clear get null listeners here and real ones in onShowListener. Buttons set
        // through getButton do not dismiss the dialog automatically, which lets Save stay open
        // after a validation error. Cancel keeps the default and simply dismisses.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.settings_save, null)
            .setNeutralButton(R.string.settings_clear, null)
            .setNegativeButton(R.string.settings_cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val clientId = dialogBinding.etClientId.text.toString().trim()
                val secret = dialogBinding.etSecret.text.toString().trim()
                // Both fields are trimmed first, so input made only of whitespace counts as empty.
                if (clientId.isEmpty() || secret.isEmpty()) {
                    Toast.makeText(this, "Both fields are required", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                store.saveCredentials(clientId, secret)
                // New credentials clear any old schema block.
                store.saveSchemaBlocked(false)
                dialog.dismiss()
                render()
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // Clearing leaves the schema-blocked flag as it is; only saving new credentials
                // resets it.
                store.clearCredentials()
                dialog.dismiss()
                render()
            }
        }
        dialog.show()
    }

    // setLiveSwitch only moves the widget; toggling the widget by hand starts or
    // stops the service directly.
    private fun setLiveSwitch(on: Boolean) {
        // The change listener runs synchronously inside the isChecked assignment, so the flag
        // covers it. Writing the value the switch already has does not fire the listener.
        suppressSwitch = true
        binding.switchLive.isChecked = on
        suppressSwitch = false
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun relative(ts: Long): String {
        if (ts == 0L) return "never"
        // Integer division truncates: 95 minutes shows "1 h ago", 1500 minutes shows "1 d ago",
        // and a timestamp in the future gives a negative value shown as "just now".
        val minutes = (System.currentTimeMillis() - ts) / 60000
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            minutes < 1440 -> "${minutes / 60} h ago"
            else -> "${minutes / 1440} d ago"
        }
    }

    private companion object {
        // Minimum age of the last sync before an automatic sync runs (~2 minutes).
        const val AUTO_SYNC_MIN_AGE_MS = 120_000L
    }
}
