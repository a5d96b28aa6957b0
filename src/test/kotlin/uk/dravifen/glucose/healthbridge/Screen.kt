package uk.dravifen.glucose.healthbridge

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.healthconnect.HealthConnectStandIn
import uk.dravifen.glucose.healthbridge.data.repository.HealthConnectRepository

/** The app's screen as the launcher opens it, with the clicks and reads the tests need. */
class Screen {
    val controller: ActivityController<HealthSyncActivity> = RuntimeEnvironment.getApplication().let { app ->
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(HealthSyncActivity::class.java, launch).setup()
    }
    val activity: HealthSyncActivity get() = controller.get()

    init {
        // The notification permission asked for on opening, allowed as the user would.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            HealthConnectStandIn.answerPermissionRequest(activity, listOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    /** Opens the settings dialog and presses one of its buttons, with these fields typed in. */
    fun settings(button: Int, clientId: String = "", secret: String = ""): AlertDialog {
        click(R.id.btnSettings)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etClientId)!!.setText(clientId)
        dialog.findViewById<EditText>(R.id.etSecret)!!.setText(secret)
        dialog.getButton(button).performClick()
        idle()
        return dialog
    }

    /** Grant permissions, answered in Health Connect's permission screen with these allowed. */
    fun grant(allowed: Collection<String> = HealthConnectRepository(activity).requiredPermissions()) {
        click(R.id.btnGrant)
        HealthConnectStandIn.answerPermissionRequest(activity, allowed)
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
