package uk.dravifen.glucose.healthbridge

import android.content.Intent
import android.os.Looper
import android.widget.Switch
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import stubs.bridge.BridgeServer
import stubs.healthconnect.HealthConnectStandIn
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository
import uk.dravifen.glucose.healthbridge.data.store.TokenStore
import uk.dravifen.glucose.healthbridge.service.LiveSyncService

@RunWith(RobolectricTestRunner::class)
class LiveSyncServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TokenStore(app)
    private val server = BridgeServer("client-id", "client-secret")

    @Before
    fun ready() {
        System.setProperty("bridge.endpoint", server.endpoint)
        store.saveCredentials("client-id", "client-secret")
        HealthConnectStandIn.grant(HealthConnectRepository(app).requiredPermissions())
    }

    @After
    fun stop() = server.close()

    private fun runs() = ShadowLog.getLogsForTag("HealthBridge").count { it.msg.startsWith("live sync: ") }

    /** Starts the service as the switch does and waits for its first run. */
    private fun startService(): ServiceController<LiveSyncService> {
        val controller = Robolectric.buildService(LiveSyncService::class.java).create().startCommand(0, 1)
        waitFor { runs() == 1 }
        return controller
    }

    /** Lets a minute pass on the main looper's clock and waits for the poll it brings. */
    private fun nextPoll() {
        val before = runs()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor { runs() > before }
    }

    @Test
    fun theSwitchSavesLiveModeAndStartsAndStopsTheService() {
        val screen = Screen()
        screen.click(R.id.switchLive)
        assertTrue(store.liveEnabled())
        assertEquals(LiveSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        screen.controller.pause().resume()
        assertEquals("Live mode is on: polling every 60 seconds. Stops after 30 minutes idle.", screen.text(R.id.tvLiveState))

        screen.click(R.id.switchLive)
        assertFalse(store.liveEnabled())
        assertEquals(LiveSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aRecordWrittenWhileItRunsIsUploadedAtTheNextPoll() {
        val service = startService().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.notification_stop), notification.actions[0].title)

        writeRecords(steps(daysAgo(0, -2)))
        nextPoll()
        assertEquals(1, server.stored("steps").size)
    }

    @Test
    fun afterThirtyIdleMinutesItStopsAndTheSwitchRendersOff() {
        store.saveLiveEnabled(true)
        val service = startService().get()
        writeRecords(steps(daysAgo(0, -2)))
        nextPoll()
        repeat(29) { nextPoll() }
        assertFalse(shadowOf(service).isStoppedBySelf)
        nextPoll()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(store.liveEnabled())
        assertFalse(Screen().activity.findViewById<Switch>(R.id.switchLive)!!.isChecked)
    }

    @Test
    fun theStopActionStopsItAndSavesLiveModeOff() {
        store.saveLiveEnabled(true)
        val controller = startService()
        val stop = shadowOf(shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        controller.withIntent(Intent(stop)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(store.liveEnabled())
    }
}
