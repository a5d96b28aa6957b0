/*
 * STAND-IN for Health Connect on the phone, wired into Robolectric before each test or start:
 * registers a "healthconnect" binder so the platform builds a real HealthConnectManager (answered
 * by ShadowHealthConnectManager), clears the record store, puts the keystore stand-in in place,
 * and plays Health Connect's permission screen: it grants what the user allows of what the app
 * asked for and hands the result back to the activity.
 */
package stubs.healthconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.health.connect.aidl.IHealthConnectService;
import android.os.Process;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import stubs.keystore.FakeAndroidKeyStore;

public final class HealthConnectStandIn implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        HealthConnectStore.clear();
        FakeAndroidKeyStore.install();
        // Any call the shadow does not take fails at once instead of hanging.
        IHealthConnectService service = (IHealthConnectService) Proxy.newProxyInstance(
                IHealthConnectService.class.getClassLoader(),
                new Class<?>[] {IHealthConnectService.class},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException("Health Connect stand-in: " + method.getName());
                });
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, service);
    }

    /** The phone without Health Connect: getSystemService("healthconnect") answers null. */
    public static void remove() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
    }

    /** Grants the permissions as the user would in Health Connect. */
    public static void grant(Collection<String> permissions) {
        Application app = RuntimeEnvironment.getApplication();
        for (String permission : permissions) {
            app.getPackageManager().grantRuntimePermission(app.getPackageName(), permission, Process.myUserHandle());
        }
        shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
    }

    /**
     * The phone's permission screen (Health Connect's for health permissions): answers the
     * activity's next pending permission request, granting those of the requested permissions
     * that the user allows.
     */
    public static void answerPermissionRequest(Activity activity, Collection<String> allowed) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] requested = request.intent.getStringArrayExtra(NAMES);
        int[] results = new int[requested.length];
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < requested.length; i++) {
            boolean yes = allowed.contains(requested[i]);
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (yes) granted.add(requested[i]);
        }
        grant(granted);
        Intent data = new Intent().putExtra(NAMES, requested).putExtra(RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
}
