package uk.dravifen.glucose.healthbridge

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Records as another app on the phone writes them into Health Connect; returns their ids. */
fun writeRecords(vararg records: Record): List<String> = runBlocking {
    HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication()).insertRecords(records.toList()).recordIdsList
}

fun daysAgo(days: Long, minutes: Long = 0): Instant =
    Instant.now().minus(days, ChronoUnit.DAYS).plus(minutes, ChronoUnit.MINUTES)

fun steps(start: Instant, count: Long = 100) =
    StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, count, Metadata.manualEntry())

fun heartRate(start: Instant, vararg bpm: Long) = HeartRateRecord(
    start, ZoneOffset.UTC, start.plusSeconds(60L * bpm.size), ZoneOffset.UTC,
    bpm.mapIndexed { i, b -> HeartRateRecord.Sample(start.plusSeconds(60L * i), b) },
    Metadata.autoRecorded(Device(type = Device.TYPE_WATCH)),
)

fun sleep(start: Instant, vararg stages: Pair<Int, Long>): SleepSessionRecord {
    var at = start
    val list = stages.map { (stage, minutes) ->
        SleepSessionRecord.Stage(at, at.plusSeconds(minutes * 60), stage).also { at = it.endTime }
    }
    return SleepSessionRecord(start, ZoneOffset.UTC, maxOf(at, start.plusSeconds(3600)), ZoneOffset.UTC, Metadata.autoRecorded(Device(type = Device.TYPE_WATCH)), stages = list)
}
