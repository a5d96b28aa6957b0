/*
 * STAND-IN for Health Connect, the phone's system service (not available under Robolectric).
 * A Robolectric shadow of the platform HealthConnectManager that answers from HealthConnectStore,
 * an in-memory record store, so that the real androidx connect-client runs unchanged above it.
 */
package stubs.healthconnect;

import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.RecordIdFilter;
import android.health.connect.changelog.ChangeLogTokenRequest;
import android.health.connect.changelog.ChangeLogTokenResponse;
import android.health.connect.changelog.ChangeLogsRequest;
import android.health.connect.changelog.ChangeLogsResponse;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class ShadowHealthConnectManager {

    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        answer(executor, callback, () -> new InsertRecordsResponse(HealthConnectStore.insert(records, packageName)));
    }

    @Implementation
    protected void deleteRecords(List<RecordIdFilter> ids, Executor executor,
            OutcomeReceiver<Void, HealthConnectException> callback) {
        answer(executor, callback, () -> {
            HealthConnectStore.delete(ids);
            return null;
        });
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        answer(executor, callback, () -> HealthConnectStore.read(request));
    }

    @Implementation
    protected void getChangeLogToken(ChangeLogTokenRequest request, Executor executor,
            OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException> callback) {
        answer(executor, callback, () -> new ChangeLogTokenResponse(HealthConnectStore.newToken(request.getRecordTypes())));
    }

    @Implementation
    protected void getChangeLogs(ChangeLogsRequest request, Executor executor,
            OutcomeReceiver<ChangeLogsResponse, HealthConnectException> callback) {
        answer(executor, callback, () -> HealthConnectStore.changes(request.getToken(), request.getPageSize()));
    }

    private interface Call<R> {
        R run();
    }

    /** Runs the call and hands its result, or the HealthConnectException it threw, to the callback. */
    private static <R> void answer(Executor executor, OutcomeReceiver<R, HealthConnectException> callback, Call<R> call) {
        R result;
        try {
            // In this stub the store work runs here on the calling thread, before the method
            // returns, and only the callback goes through the executor. The platform manager
            // instead sends the request to the Health Connect system service, and the result
            // reaches the callback later.
            result = call.run();
        } catch (HealthConnectException e) {
            executor.execute(() -> callback.onError(e));
            return;
        }
        executor.execute(() -> callback.onResult(result));
    }
}
