/*
 * Robolectric tests of the whole sync flow. Each test starts a BridgeServer on loopback and points
 * the app at it through the bridge.endpoint system property. It then drives the screen and checks
 * four things: the latest toast, the values kept in TokenStore (changes token, last sync time,
 * backfill and schema-blocked flags), the screen's text, and what the server stored or how many
 * requests it answered. store is a getter, so each use builds a new TokenStore over the
 * application.
 */
package uk.dravifen.glucose.healthbridge

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_DEEP
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_LIGHT
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.bridge.BridgeServer
import stubs.healthconnect.HealthConnectStandIn
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository
import uk.dravifen.glucose.healthbridge.data.store.TokenStore

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * The id and secret match the defaults that readyScreen saves, so a default screen is accepted
     * and only the wrong-secret case gets 403.
     */
    private var server = BridgeServer("client-id", "client-secret")
    private val store get() = TokenStore(RuntimeEnvironment.getApplication())

    @Before
    fun pointAtTheBridge() {
        // The endpoint holds the running server's port, so it must be set again whenever the
        // server is replaced.
        System.setProperty("bridge.endpoint", server.endpoint)
    }

    @After
    fun stop() = server.close()

    private fun restartServer(minSchemaVersion: Int) {
        // The old server is closed first; the new one gets its own port, and pointAtTheBridge then
        // re-points the app at it.
        server.close()
        server = BridgeServer("client-id", "client-secret", minSchemaVersion)
        pointAtTheBridge()
    }

    /** The screen with credentials saved through the settings dialog and every permission granted. */
    private fun readyScreen(secret: String = "client-secret", grant: Boolean = true) = Screen().apply {
        settings(AlertDialog.BUTTON_POSITIVE, "client-id", secret)
        if (grant) grant()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun firstSyncBackfillsNewestFirstUntilAnEmptyWindow() {
        // Records are dated 1, 2, 3, 40 and 100 days ago, and only 4 are inserted. Window 1 holds
        // the three recent ones and window 2 holds the day-40 one. The next window is empty, which
        // ends the backfill before the day-100 record is reached.
        writeRecords(steps(daysAgo(1)), steps(daysAgo(2)), heartRate(daysAgo(3), 65), steps(daysAgo(40)), steps(daysAgo(100)))
        val screen = readyScreen()
        val progress = mutableListOf<String>()
        // The watcher keeps every text the backfill label takes, so the progress shown between
        // windows is checked, not only the final text.
        screen.activity.findViewById<TextView>(R.id.tvBackfill)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { progress += s.toString() }
        })
        screen.syncNow()

        assertEquals(listOf("Backfill window 1: 3 records", "Backfill window 2: 1 records", "Backfill complete"), progress)
        assertEquals("Sync done: 4 inserted, 0 duplicates, 0 rejected", toast())
        assertEquals(3, server.stored("steps").size)
        assertEquals(1, server.stored("heartRate").size)
        assertTrue(store.backfillDone())
        assertTrue(store.changesToken() != null && store.lastSyncTs() > 0)
        assertEquals("Last sync: just now", screen.text(R.id.tvLastSync))
        // The report lists batches by key, so heartRate comes before steps.
        assertEquals(
            "heartRate        in 1  dup 0  rej 0\nsteps            in 3  dup 0  rej 0\n\ntotal inserted: 4\nlast upload: just now",
            screen.text(R.id.tvReport),
        )
    }

    @Test
    fun laterSyncsUploadTheChangesAndResendRecentSleepOnce() {
        writeRecords(steps(daysAgo(1)), sleep(daysAgo(3), STAGE_TYPE_LIGHT to 60L))
        val screen = readyScreen()
        screen.syncNow()
        val firstToken = store.changesToken()

        writeRecords(steps(daysAgo(0, -30)), sleep(daysAgo(1, 60), STAGE_TYPE_DEEP to 90L))
        screen.syncNow()
        // The new sleep comes from both the changes and the re-read, and is sent once; the old
        // sleep is sent again and counted as a duplicate by the server.
        assertEquals("Sync done: 2 inserted, 1 duplicates, 0 rejected", toast())
        assertEquals(2, server.stored("sleep").size)
        assertNotEquals(firstToken, store.changesToken())

        // The store has never issued this token, so the change read is refused. The following sync
        // resends all four stored records, which the server counts as duplicates, and a new token
        // is saved.
        store.saveChangesToken("expired")
        screen.syncNow()
        assertEquals("Sync done: 0 inserted, 4 duplicates, 0 rejected", toast())
        assertNotEquals("expired", store.changesToken())
        assertTrue(store.changesToken() != null)
    }

    @Test
    fun eachStopIsToldAndNothingAdvances() {
        var screen = Screen()
        screen.syncNow()
        assertEquals("Add the bridge token first", toast())

        screen = readyScreen(grant = false)
        screen.syncNow()
        assertEquals("No Health Connect permissions granted", toast())

        screen = readyScreen(secret = "wrong-secret")
        writeRecords(steps(daysAgo(1)))
        screen.syncNow()
        assertEquals("Bridge token rejected (403)", toast())
        assertFalse(store.backfillDone())

        screen = readyScreen()
        screen.syncNow()
        val token = store.changesToken()
        val lastSync = store.lastSyncTs()
        val report = screen.text(R.id.tvReport)
        writeRecords(steps(daysAgo(0, -10)))

        // No context is registered at the changed path, so the server answers 404.
        System.setProperty("bridge.endpoint", server.endpoint.replace("/ingest", "/elsewhere"))
        screen.syncNow()
        assertEquals("Sync failed: HTTP 404", toast())

        // With the server closed the connection is refused; neither failure changes the token, the
        // last sync time or the report.
        server.close()
        screen.syncNow()
        assertEquals("Network problem: ConnectException", toast())
        assertEquals(token, store.changesToken())
        assertEquals(lastSync, store.lastSyncTs())
        assertEquals(report, screen.text(R.id.tvReport))

        // Minimum schema 3 is above what the app sends, so the server answers
        // unsupported_schema_version. requests counts only this new server, so the value 1 shows
        // the second sync sent nothing while blocked.
        restartServer(minSchemaVersion = 3)
        screen.syncNow()
        assertEquals("Server needs a newer app version", toast())
        assertTrue(store.schemaBlocked())
        screen.syncNow()
        assertEquals("Server needs a newer app version", toast())
        assertEquals(1, server.requests)

        restartServer(minSchemaVersion = 2)
        // Saving the credentials again lifts the block. The 1 inserted is the record written
        // before the failed syncs, which was not lost.
        screen.settings(AlertDialog.BUTTON_POSITIVE, "client-id", "client-secret")
        screen.syncNow()
        assertEquals("Sync done: 1 inserted, 0 duplicates, 0 rejected", toast())
    }

    @Test
    fun withoutHealthConnectTheSyncSaysSo() {
        HealthConnectStandIn.remove()
        readyScreen(grant = false).syncNow()
        assertEquals("Health Connect is not available on this device", toast())
    }

    @Test
    fun resumingSyncsSilentlyOncePerScreenWhenTheLastSyncIsOld() {
        HealthConnectStandIn.grant(HealthConnectRepository(RuntimeEnvironment.getApplication()).requiredPermissions())
        writeRecords(steps(daysAgo(1)))
        store.saveCredentials("client-id", "client-secret")
        val screen = Screen()
        // Creating the screen with credentials and permissions already in place syncs once without
        // a toast.
        waitFor { store.lastSyncTs() != 0L && screen.activity.findViewById<TextView>(R.id.btnSyncNow)!!.isEnabled }
        assertNull(toast())
        assertEquals(1, server.requests)

        // Pausing and resuming the same screen sends no second request.
        screen.controller.pause().resume()
        idle()
        assertEquals(1, server.requests)

        // A last sync 90 seconds old is recent enough that a new screen does not sync, while 180
        // seconds below is old enough that it does.
        store.saveLastSyncTs(System.currentTimeMillis() - 90_000)
        Screen()
        assertEquals(1, server.requests)

        store.saveLastSyncTs(System.currentTimeMillis() - 180_000)
        store.saveCredentials("client-id", "wrong-secret")
        writeRecords(steps(daysAgo(0, -5)))
        val third = Screen()
        waitFor { third.activity.findViewById<TextView>(R.id.btnSyncNow)!!.isEnabled && toast() != null }
        // A sync started on resume still toasts its failure.
        assertEquals("Bridge token rejected (403)", toast())

        store.saveCredentials("client-id", "client-secret")
        // While schema-blocked, a new screen sends nothing; the 2 requests are the first sync and
        // the rejected one.
        store.saveSchemaBlocked(true)
        Screen()
        assertEquals(2, server.requests)
    }
}
