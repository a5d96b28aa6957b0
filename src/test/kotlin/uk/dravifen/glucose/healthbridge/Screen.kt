package uk.dravifen.glucose.healthbridge

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app's screen as the launcher opens it, with the clicks and reads the tests need. */
class Screen {
    val controller: ActivityController<HealthSyncActivity> = RuntimeEnvironment.getApplication().let { app ->
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(HealthSyncActivity::class.java, launch).setup()
    }
    val activity: HealthSyncActivity get() = controller.get()

    init {
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    /** Clicks Sync now and waits for the run to come back to the main thread. */
    fun syncNow() {
        click(R.id.btnSyncNow)
        waitFor { activity.findViewById<View>(R.id.btnSyncNow)!!.isEnabled }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, while work on other threads finishes. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not reached in 20 s" }
        Thread.sleep(5)
    }
}
