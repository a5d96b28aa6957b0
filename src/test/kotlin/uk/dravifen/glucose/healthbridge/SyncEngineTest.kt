package uk.dravifen.glucose.healthbridge

import android.health.connect.HealthConnectException
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.healthconnect.HealthConnectStandIn
import stubs.healthconnect.HealthConnectStore
import uk.dravifen.glucose.healthbridge.data.SyncEngine
import uk.dravifen.glucose.healthbridge.data.SyncEngine.Outcome
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository
import uk.dravifen.glucose.healthbridge.data.store.TokenStore

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TokenStore(app)

    private fun grantAll() = HealthConnectStandIn.grant(HealthConnectRepository(app).requiredPermissions())

    @Test
    fun theGatesComeInOrder() = runBlocking {
        HealthConnectStandIn.remove()
        store.saveSchemaBlocked(true)
        assertEquals(Outcome.NoToken, SyncEngine(app).incremental())
        store.saveCredentials("client-id", "client-secret")
        assertEquals(Outcome.SchemaUnsupported, SyncEngine(app).incremental())
        assertEquals(Outcome.Unavailable, SyncEngine(app).backfill())
        store.saveSchemaBlocked(false)
        assertEquals(Outcome.Unavailable, SyncEngine(app).incremental())
    }

    @Test
    fun nothingAdvancesUnlessEveryGroupUploaded() = runBlocking {
        grantAll()
        store.saveCredentials("client-id", "client-secret")
        writeRecords(steps(daysAgo(1)), heartRate(daysAgo(2), 60), steps(daysAgo(40)))
        ScriptedServer(accepted("steps", 1), 503 to "").use { server ->
            System.setProperty("bridge.endpoint", server.endpoint)
            assertEquals(Outcome.Transient("HTTP 503"), SyncEngine(app).backfill())
        }
        // Nor when Health Connect fails to read the older window after the first one uploaded.
        ScriptedServer(accepted("steps", 1), accepted("heartRate", 1)).use { server ->
            System.setProperty("bridge.endpoint", server.endpoint)
            val outcome = SyncEngine(app).backfill { HealthConnectStore.readError = HealthConnectException.ERROR_IO }
            assertEquals(Outcome.Transient("IOException"), outcome)
        }
        assertFalse(store.backfillDone())
        assertNull(store.changesToken())
        assertEquals(0L, store.lastSyncTs())
        assertEquals(emptyMap<String, Any>(), store.reportCounts())
    }

    @Test
    fun aSecondRunWhileOneHoldsTheLockIsBusy() {
        grantAll()
        store.saveCredentials("client-id", "client-secret")
        writeRecords(steps(daysAgo(1)))
        ScriptedServer(accepted("steps", 1)).use { server ->
            System.setProperty("bridge.endpoint", server.endpoint)
            server.gate = CountDownLatch(1)
            var first: Outcome? = null
            val running = thread { first = runBlocking { SyncEngine(app).backfill() } }
            server.arrived.await()
            assertEquals(Outcome.Busy, runBlocking { SyncEngine(app).incremental() })
            server.gate.countDown()
            running.join()
            assert(first is Outcome.Done)
        }
    }

    @Test
    fun recordsWrittenWhileAWindowUploadsComeWithTheNextChanges() {
        grantAll()
        store.saveCredentials("client-id", "client-secret")
        val firstRuns = listOf<suspend (SyncEngine) -> Outcome>(
            { it.backfill() },
            { store.clearChangesToken(); it.incremental() },
            { store.saveChangesToken("expired"); it.incremental() },
        )
        for (firstRun in firstRuns) {
            writeRecords(steps(daysAgo(1)))
            ScriptedServer(accepted("steps", 1), accepted("steps", 1)).use { server ->
                System.setProperty("bridge.endpoint", server.endpoint)
                server.gate = CountDownLatch(1)
                var first: Outcome? = null
                val running = thread { first = runBlocking { firstRun(SyncEngine(app)) } }
                server.arrived.await()
                writeRecords(steps(daysAgo(2)))
                server.gate.countDown()
                running.join()
                assert(first is Outcome.Done)
                assertEquals(1, (runBlocking { SyncEngine(app).incremental() } as Outcome.Done).changed)
            }
        }
    }
}
