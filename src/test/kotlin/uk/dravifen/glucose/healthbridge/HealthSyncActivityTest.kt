package uk.dravifen.glucose.healthbridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.dravifen.glucose.healthbridge.databinding.ActivityWebBinding

@RunWith(RobolectricTestRunner::class)
class HealthSyncActivityTest {

    @Test
    fun opensFromTheLauncherAndBackCloses() {
        val screen = Screen()
        assertEquals("Bridge token: not configured", screen.text(R.id.tvToken))
        assertEquals("Last sync: never", screen.text(R.id.tvLastSync))
        assertEquals("No uploads yet.", screen.text(R.id.tvReport))
        // The one binding no screen of this app inflates yet finds every view of its layout.
        ActivityWebBinding.inflate(screen.activity.layoutInflater)
        screen.click(R.id.btnBack)
        assertTrue(screen.activity.isFinishing)
    }
}
