/*
 * STAND-IN for Health Connect's record store on the phone: records in memory, a change log with
 * the tokens it issued, the user's permission grants, and a read failure that can be switched on.
 * Used by ShadowHealthConnectManager; cleared before every test by HealthConnectStandIn.
 */
package stubs.healthconnect;

import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.RecordIdFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.changelog.ChangeLogsResponse;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.internal.datatypes.RecordInternal;
import androidx.health.connect.client.permission.HealthPermission;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kotlin.jvm.JvmClassMappingKt;
import org.robolectric.RuntimeEnvironment;

public final class HealthConnectStore {
    private HealthConnectStore() {}

    /** One entry of the change log: an upserted record, or the id of a deleted one. */
    private static final class Change {
        final Class<?> type;
        final Record upserted;
        final String deletedId;

        Change(Class<?> type, Record upserted, String deletedId) {
            this.type = type;
            this.upserted = upserted;
            this.deletedId = deletedId;
        }
    }

    /** What an issued token stands for: a place in the change log and the record types it follows. */
    private static final class Token {
        final int position;
        final Set<Class<? extends Record>> types;

        Token(int position, Set<Class<? extends Record>> types) {
            this.position = position;
            this.types = types;
        }
    }

    private static final List<Record> records = new ArrayList<>();
    private static final List<Change> log = new ArrayList<>();
    private static final Map<String, Token> tokens = new HashMap<>();

    /** An error code that every read fails with, as a busy or broken provider's reads do; 0 reads. */
    public static volatile int readError;

    static synchronized void clear() {
        records.clear();
        log.clear();
        tokens.clear();
        readError = 0;
    }

    /** Stores copies of the records with a new id, the writer's package and a modification time. */
    static synchronized List<Record> insert(List<Record> input, String packageName) {
        List<Record> stored = new ArrayList<>();
        for (Record record : input) {
            RecordInternal<?> internal = record.toRecordInternal();
            internal.setUuid(UUID.randomUUID());
            internal.setPackageName(packageName);
            internal.setLastModifiedTime(System.currentTimeMillis());
            Record copy = internal.toExternalRecord();
            records.add(copy);
            log.add(new Change(copy.getClass(), copy, null));
            stored.add(copy);
        }
        return stored;
    }

    static synchronized void delete(List<RecordIdFilter> ids) {
        for (RecordIdFilter id : ids) {
            if (records.removeIf(r -> r.getMetadata().getId().equals(id.getId()))) {
                log.add(new Change(id.getRecordType(), null, id.getId()));
            }
        }
    }

    private static Instant timeOf(Record record) {
        if (record instanceof IntervalRecord) return ((IntervalRecord) record).getStartTime();
        return ((InstantRecord) record).getTime();
    }

    /** Records of the type whose (start) time lies in [start, end), in time order, a page at a time. */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Record> ReadRecordsResponse<T> read(ReadRecordsRequest<T> request) {
        if (readError != 0) throw new HealthConnectException(readError, "read failed");
        String permission = readPermission(request.getRecordType());
        if (RuntimeEnvironment.getApplication().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new HealthConnectException(HealthConnectException.ERROR_SECURITY, "not granted: " + permission);
        }
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) filters.getTimeRangeFilter();
        List<T> matching = new ArrayList<>();
        for (Record record : records) {
            Instant time = timeOf(record);
            if (request.getRecordType().isInstance(record)
                    && (range.getStartTime() == null || !time.isBefore(range.getStartTime()))
                    && (range.getEndTime() == null || time.isBefore(range.getEndTime()))) {
                matching.add((T) record);
            }
        }
        Comparator<T> order = Comparator.comparing(HealthConnectStore::timeOf);
        matching.sort(filters.isAscending() ? order : order.reversed());
        int from = filters.getPageToken() < 0 ? 0 : (int) filters.getPageToken();
        int to = Math.min(matching.size(), from + filters.getPageSize());
        long next = to < matching.size() ? to : -1;
        return new ReadRecordsResponse<>(new ArrayList<>(matching.subList(from, to)), next);
    }

    /** The read permission of a platform record type, as connect-client names it for the same type. */
    private static String readPermission(Class<?> platformType) {
        try {
            @SuppressWarnings("unchecked")
            Class<androidx.health.connect.client.records.Record> type = (Class<androidx.health.connect.client.records.Record>)
                    Class.forName("androidx.health.connect.client.records." + platformType.getSimpleName());
            return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(type));
        } catch (ClassNotFoundException e) {
            throw new HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, e.getMessage());
        }
    }

    static synchronized String newToken(Set<Class<? extends Record>> types) {
        return issue(log.size(), types);
    }

    private static String issue(int position, Set<Class<? extends Record>> types) {
        String token = "token-" + (tokens.size() + 1);
        tokens.put(token, new Token(position, types));
        return token;
    }

    /** The changes after the token, up to pageSize; a token this store never issued is refused. */
    static synchronized ChangeLogsResponse changes(String tokenText, int pageSize) {
        Token token = tokens.get(tokenText);
        if (token == null) {
            throw new HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "unknown changes token");
        }
        List<RecordInternal<?>> upserted = new ArrayList<>();
        List<ChangeLogsResponse.DeletedLog> deleted = new ArrayList<>();
        int position = token.position;
        int taken = 0;
        boolean hasMore = false;
        for (; position < log.size(); position++) {
            Change change = log.get(position);
            if (!token.types.isEmpty() && !token.types.contains(change.type)) continue;
            if (taken == pageSize) {
                hasMore = true;
                break;
            }
            taken++;
            if (change.upserted != null) {
                upserted.add(change.upserted.toRecordInternal());
            } else {
                deleted.add(new ChangeLogsResponse.DeletedLog(change.deletedId, System.currentTimeMillis()));
            }
        }
        return new ChangeLogsResponse(new RecordsParcel(upserted), deleted, issue(position, token.types), hasMore);
    }
}
