package uk.dravifen.glucose.healthbridge

import android.content.Intent
import android.widget.TextView
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.HealthConnectClient
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.healthconnect.HealthConnectStandIn
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun withoutTheProviderTheScreenSaysNotAvailable() {
        HealthConnectStandIn.remove()
        assertEquals("Health Connect: not available on this device", Screen().text(R.id.tvAvailability))
    }

    @Test
    fun grantingMarksTheAllowedTypesAndStartsTheProbe() {
        writeRecords(steps(daysAgo(1)), steps(daysAgo(2)))
        val screen = Screen()
        assertEquals("Health Connect: available", screen.text(R.id.tvAvailability))
        screen.grant(listOf(HealthType.STEPS.permission, HealthType.SLEEP.permission, HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY))
        waitFor { screen.text(R.id.tvPermissions).startsWith("\u2713 steps") }
        val marks = screen.text(R.id.tvPermissions).lines()
        assertEquals(HealthType.entries.size + 1, marks.size)
        assertEquals(listOf("\u2713 steps", "\u2717 heartRate", "\u2717 restingHeartRate", "\u2713 sleep"), marks.take(4))
        assertEquals("\u2713 history (backfill)", marks.last())
        waitFor { ShadowLog.getLogsForTag("HealthBridge").any { it.msg == "probe done" } }
        val logs = ShadowLog.getLogsForTag("HealthBridge").map { it.msg }
        assertTrue("probe steps: 2" in logs)
        assertTrue("probe sleep: 0" in logs)
        assertTrue("probe heartRate: -1" in logs)
    }

    @Test
    fun theRationaleScreenOpensFromHealthConnectAndCloses() {
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val resolved = app.packageManager.resolveActivity(intent, 0)!!
        assertEquals(RationaleActivity::class.java.name, resolved.activityInfo.name)
        val activity = Robolectric.buildActivity(RationaleActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.rationale_body), activity.findViewById<TextView>(R.id.tvRationale)!!.text.toString())
        activity.findViewById<TextView>(R.id.btnClose)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun readWindowFollowsEveryPageInTimeOrder() = runBlocking {
        HealthConnectStandIn.grant(listOf(HealthType.STEPS.permission))
        val start = daysAgo(10)
        writeRecords(*Array(2500) { i -> steps(start.plusSeconds(60L * (2500 - i)), count = i.toLong()) })
        writeRecords(steps(daysAgo(20)))
        val read = HealthConnectRepository(app).readWindow(HealthType.STEPS, start, Instant.now())
        assertEquals(2500, read.size)
        assertEquals(read.sortedBy { (it as StepsRecord).startTime }, read)
    }

    @Test
    fun changesSweepCountsUpsertsAndDeletionsOverPagesAndReportsAnUnknownToken() = runBlocking {
        HealthConnectStandIn.grant(listOf(HealthType.STEPS.permission))
        val repository = HealthConnectRepository(app)
        val token = repository.changesToken(listOf(HealthType.STEPS))
        val ids = writeRecords(*Array(1001) { i -> steps(daysAgo(1, i.toLong())) })
        HealthConnectClient.getOrCreate(app).deleteRecords(StepsRecord::class, listOf(ids[0]), emptyList())

        val page = repository.changes(token)
        assertEquals(1001, page.records.size)
        assertEquals(1, page.deleted)
        assertFalse(page.tokenExpired)
        val next = repository.changes(page.nextToken)
        assertEquals(0, next.records.size + next.deleted)

        assertTrue(repository.changes("never-issued").tokenExpired)
    }
}
