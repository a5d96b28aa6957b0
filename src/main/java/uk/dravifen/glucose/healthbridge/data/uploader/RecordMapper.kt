/*
 * Turns Health Connect records into JSON objects for upload, one object per record except heart
 * rate, which becomes one averaged object per five-minute bucket. map casts the record to the
 * class its HealthType expects and hands it to a per-type mapper. Each mapper derives
 * epoch-millisecond times and rounded values, then passes them to recordObject, which writes the
 * shared fields before the mapper's own. Every object gets an externalId from externalId and
 * shortHash, built from the type, the start time and the mapped values, so mapping the same record
 * again gives the same id. The class holds no state, so its calls can come in any order.
 */
package uk.dravifen.glucose.healthbridge.data.uploader

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata

import java.security.MessageDigest
import java.time.Duration
import java.time.ZoneOffset

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import uk.dravifen.glucose.healthbridge.data.model.HealthType

/**
 * Maps Health Connect records to JSON record objects, each stamped with a
 * deterministic externalId derived from the record's values.
 */
class RecordMapper {

    /**
     * If the record is not the class the type expects, the safe cast gives null and the result is
     * an empty list rather than an exception, so a mismatched pairing is dropped without notice.
     */
    fun map(type: HealthType, record: Record): List<JsonObject> = when (type) {
        HealthType.STEPS -> (record as? StepsRecord)?.let { mapSteps(it) } ?: emptyList()
        HealthType.HEART_RATE -> (record as? HeartRateRecord)?.let { mapHeartRate(it) } ?: emptyList()
        HealthType.RESTING_HEART_RATE ->
            (record as? RestingHeartRateRecord)?.let { mapRestingHeartRate(it) } ?: emptyList()
        HealthType.SLEEP -> (record as? SleepSessionRecord)?.let { mapSleep(it) } ?: emptyList()
        HealthType.EXERCISE -> (record as? ExerciseSessionRecord)?.let { mapExercise(it) } ?: emptyList()
        HealthType.WEIGHT -> (record as? WeightRecord)?.let { mapWeight(it) } ?: emptyList()
        HealthType.BODY_FAT -> (record as? BodyFatRecord)?.let { mapBodyFat(it) } ?: emptyList()
        HealthType.BLOOD_PRESSURE ->
            (record as? BloodPressureRecord)?.let { mapBloodPressure(it) } ?: emptyList()
        HealthType.OXYGEN_SATURATION ->
            (record as? OxygenSaturationRecord)?.let { mapOxygenSaturation(it) } ?: emptyList()
        HealthType.NUTRITION -> (record as? NutritionRecord)?.let { mapNutrition(it) } ?: emptyList()
        HealthType.DISTANCE -> (record as? DistanceRecord)?.let { mapDistance(it) } ?: emptyList()
        HealthType.TOTAL_CALORIES ->
            (record as? TotalCaloriesBurnedRecord)?.let { mapTotalCalories(it) } ?: emptyList()
        HealthType.HRV ->
            (record as? HeartRateVariabilityRmssdRecord)?.let { mapHrv(it) } ?: emptyList()
        HealthType.RESPIRATORY_RATE ->
            (record as? RespiratoryRateRecord)?.let { mapRespiratoryRate(it) } ?: emptyList()
        HealthType.BLOOD_GLUCOSE ->
            (record as? BloodGlucoseRecord)?.let { mapBloodGlucose(it) } ?: emptyList()
    }

    private fun mapSteps(record: StepsRecord): List<JsonObject> {
        val start = record.startTime.toEpochMilli()
        val end = record.endTime.toEpochMilli()
        return listOf(
            recordObject(externalId(HealthType.STEPS, start, end), start, end, offsetMinutes(record.startZoneOffset), record) {
                put("count", record.count)
            },
        )
    }

    /**
     * One record can yield several objects, one per five-minute bucket its samples fall in, each
     * with its own externalId.
     */
    private fun mapHeartRate(record: HeartRateRecord): List<JsonObject> {
        // With no samples there is nothing to average, so nothing is emitted.
        if (record.samples.isEmpty()) return emptyList()
        val offset = offsetMinutes(record.startZoneOffset)

        // Group samples into fixed 5-minute buckets and emit one averaged object per bucket.
        val buckets = LinkedHashMap<Long, MutableList<HeartRateRecord.Sample>>()
        record.samples.forEach { sample ->
            val bucket = sample.time.epochSecond / BUCKET_SECONDS
            // Integer division floors each sample onto a bucket index: a sample at epoch second
            // 1000 gives 1000 / 300 = 3. LinkedHashMap keeps buckets in the order their first
            // sample was seen.
            buckets.getOrPut(bucket) { mutableListOf() }.add(sample)
        }

        // Bucket 3 becomes start 900000 ms and end 1200000 ms. The id hashes only these bounds, so
        // it stays the same even if the samples in the bucket change.
        return buckets.map { (bucket, samples) ->
            val start = bucket * BUCKET_MILLIS
            val end = start + BUCKET_MILLIS
            // The mean of the bucket's bpm values, rounded to the nearest integer: 70 and 73 give
            // 71.5, which rounds to 72.
            val bpm = samples.map { it.beatsPerMinute }.average().roundToInt()
            recordObject(externalId(HealthType.HEART_RATE, start, end), start, end, offset, record) {
                put("bpm", bpm)
                put("sampleCount", samples.size)
            }
        }
    }

    /**
     * Emits one summary object per session, with per-stage minute totals and a segment list
     * whenever the session has stages.
     */
    private fun mapSleep(record: SleepSessionRecord): List<JsonObject> {
        val start = record.startTime.toEpochMilli()
        val end = record.endTime.toEpochMilli()
        // toMinutes truncates, so a 7 h 59 m 30 s session counts as 479 minutes.
        val totalMinutes = Duration.between(record.startTime, record.endTime).toMinutes()
        // A session shorter than one minute, or with end not after start, is skipped.
        if (totalMinutes <= 0) return emptyList()

        // Sum stage durations; other stage types are not counted.
        var light = 0L
        var deep = 0L
        var rem = 0L
        var awake = 0L
        // Each stage's minutes are truncated on their own before summing, so stage totals can add
        // up to less than durationMin.
        record.stages.forEach { stage ->
            val minutes = Duration.between(stage.startTime, stage.endTime).toMinutes()
            when (stage.stage) {
                SleepSessionRecord.STAGE_TYPE_AWAKE -> awake += minutes
                SleepSessionRecord.STAGE_TYPE_LIGHT -> light += minutes
                SleepSessionRecord.STAGE_TYPE_DEEP -> deep += minutes
                SleepSessionRecord.STAGE_TYPE_REM -> rem += minutes
            }
        }

        return listOf(
            recordObject(
                externalId(HealthType.SLEEP, start, end, totalMinutes, light, deep, rem, awake),
                start,
                end,
                offsetMinutes(record.startZoneOffset),
                record,
            ) {
                // The total is always sent. The stage fields that follow appear only when stages
                // exist, so a session without stages carries just durationMin.
                put("durationMin", totalMinutes.toInt())
                if (record.stages.isNotEmpty()) {
                    put("lightMin", light.toInt())
                    put("deepMin", deep.toInt())
                    put("remMin", rem.toInt())
                    put("awakeMin", awake.toInt())
                    // The same four totals are written both at the top level and nested under
                    // "stages", so readers of either shape find them.
                    putJsonObject("stages") {
                        put("lightMin", light.toInt())
                        put("deepMin", deep.toInt())
                        put("remMin", rem.toInt())
                        put("awakeMin", awake.toInt())
                    }
                    // Segments are sorted by start time before output, whatever order the record
                    // lists them in; each one keeps its raw millisecond bounds.
                    putJsonArray("segments") {
                        record.stages.sortedBy { it.startTime }.forEach { stage ->
                            addJsonObject {
                                put("startTs", stage.startTime.toEpochMilli())
                                put("endTs", stage.endTime.toEpochMilli())
                                put("stage", stageName(stage.stage))
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Any stage code outside these four, such as sleeping or out of bed, is labelled "unknown" in
     * segments, though it is left out of the totals.
     */
    private fun stageName(stage: Int): String = when (stage) {
        SleepSessionRecord.STAGE_TYPE_AWAKE -> "awake"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
        SleepSessionRecord.STAGE_TYPE_REM -> "rem"
        else -> "unknown"
    }

    /**
     * The raw exercise type code and the truncated duration are both hashed, so a change to either
     * gives a new id.
     */
    private fun mapExercise(record: ExerciseSessionRecord): List<JsonObject> {
        val start = record.startTime.toEpochMilli()
        val end = record.endTime.toEpochMilli()
        val durationMin = Duration.between(record.startTime, record.endTime).toMinutes()
        // Sessions under one whole minute are dropped, as with sleep.
        if (durationMin <= 0) return emptyList()
        return listOf(
            recordObject(
                externalId(HealthType.EXERCISE, start, end, record.exerciseType, durationMin),
                start,
                end,
                offsetMinutes(record.startZoneOffset),
                record,
            ) {
                // Codes not listed in exerciseType fall through to "sport".
                put("type", exerciseType(record.exerciseType))
                put("durationMin", durationMin.toInt())
            },
        )
    }

    // Metres, rounded to 1dp.
    private fun mapDistance(record: DistanceRecord): List<JsonObject> {
        val start = record.startTime.toEpochMilli()
        val end = record.endTime.toEpochMilli()
        // The value is rounded before it is hashed, so readings that differ only below 0.05 m
        // share an id.
        val metres = round1(record.distance.inMeters)
        return listOf(
            recordObject(
                externalId(HealthType.DISTANCE, start, end, metres),
                start,
                end,
                offsetMinutes(record.startZoneOffset),
                record,
            ) {
                put("metres", metres)
                put("sourceUnit", "m")
            },
        )
    }

    private fun mapTotalCalories(record: TotalCaloriesBurnedRecord): List<JsonObject> {
        val start = record.startTime.toEpochMilli()
        val end = record.endTime.toEpochMilli()
        // Energy is converted to kilocalories and rounded, and that rounded value is both sent and
        // hashed.
        val kcal = round1(record.energy.inKilocalories)
        return listOf(
            recordObject(
                externalId(HealthType.TOTAL_CALORIES, start, end, kcal),
                start,
                end,
                offsetMinutes(record.startZoneOffset),
                record,
            ) {
                put("kcal", kcal)
                put("sourceUnit", "kcal")
            },
        )
    }

    /**
     * Null nutrients are passed to the hash as nulls, which shortHash turns into empty strings;
     * kcal 250.0 with nothing else gives the hash input "end|250.0|||".
     */
    private fun mapNutrition(record: NutritionRecord): List<JsonObject> {
        val start = record.startTime.toEpochMilli()
        val end = record.endTime.toEpochMilli()
        // Absent fields are simply omitted.
        val kcal = record.energy?.inKilocalories?.let { round1(it) }
        val carbs = record.totalCarbohydrate?.inGrams?.let { round1(it) }
        val protein = record.protein?.inGrams?.let { round1(it) }
        val fat = record.totalFat?.inGrams?.let { round1(it) }
        return listOf(
            recordObject(
                externalId(HealthType.NUTRITION, start, end, kcal, carbs, protein, fat),
                start,
                end,
                offsetMinutes(record.startZoneOffset),
                record,
            ) {
                kcal?.let { put("kcal", it) }
                carbs?.let { put("carbsG", it) }
                protein?.let { put("proteinG", it) }
                fat?.let { put("fatG", it) }
                // A blank or missing name is left out and a long one is cut to 300 characters; the
                // name is not part of the externalId.
                record.name?.takeIf { it.isNotBlank() }?.let {
                    put("name", it.take(300))
                }
            },
        )
    }

    /**
     * A point-in-time reading, so endTs is null and left out of the object; the bpm value goes
     * into the hash.
     */
    private fun mapRestingHeartRate(record: RestingHeartRateRecord): List<JsonObject> {
        val start = record.time.toEpochMilli()
        return listOf(
            recordObject(externalId(HealthType.RESTING_HEART_RATE, start, record.beatsPerMinute), start, null, offsetMinutes(record.zoneOffset), record) {
                put("bpm", record.beatsPerMinute)
            },
        )
    }

    private fun mapWeight(record: WeightRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        // round1 scales by ten, rounds, then scales back: 70.04 kg gives 700.4, then 700, then
        // 70.0, so 70.04 and 70.01 both map to 70.0 and hash alike.
        val kg = round1(record.weight.inKilograms)
        return listOf(
            recordObject(externalId(HealthType.WEIGHT, at, kg), at, null, offsetMinutes(record.zoneOffset), record) {
                put("kg", kg)
                put("sourceUnit", "kg")
            },
        )
    }

    private fun mapBodyFat(record: BodyFatRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        // Percentage.value is used as given and rounded to 1 dp, the same way oxygen saturation is
        // handled below.
        val percent = round1(record.percentage.value)
        return listOf(
            recordObject(externalId(HealthType.BODY_FAT, at, percent), at, null, offsetMinutes(record.zoneOffset), record) {
                put("percent", percent)
                put("sourceUnit", "%")
            },
        )
    }

    // Systolic/diastolic in mmHg, rounded to whole numbers.
    private fun mapBloodPressure(record: BloodPressureRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        // Both values are rounded to whole mmHg before hashing: 119.6 becomes 120.
        val systolic = record.systolic.inMillimetersOfMercury.roundToInt()
        val diastolic = record.diastolic.inMillimetersOfMercury.roundToInt()
        return listOf(
            recordObject(
                externalId(HealthType.BLOOD_PRESSURE, at, systolic, diastolic),
                at,
                null,
                offsetMinutes(record.zoneOffset),
                record,
            ) {
                put("systolic", systolic)
                put("diastolic", diastolic)
            },
        )
    }

    private fun mapOxygenSaturation(record: OxygenSaturationRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        val percent = round1(record.percentage.value)
        return listOf(
            recordObject(
                externalId(HealthType.OXYGEN_SATURATION, at, percent),
                at,
                null,
                offsetMinutes(record.zoneOffset),
                record,
            ) {
                put("percent", percent)
                put("sourceUnit", "%")
            },
        )
    }

    // rMSSD in ms, rounded to 1dp.
    private fun mapHrv(record: HeartRateVariabilityRmssdRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        // The value is already in milliseconds, so it is only rounded.
        val rmssd = round1(record.heartRateVariabilityMillis)
        return listOf(
            recordObject(externalId(HealthType.HRV, at, rmssd), at, null, offsetMinutes(record.zoneOffset), record) {
                put("rmssdMs", rmssd)
                put("sourceUnit", "ms")
            },
        )
    }

    // Breaths per minute, rounded to 1dp.
    private fun mapRespiratoryRate(record: RespiratoryRateRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        // Rounded before hashing, so 16.04 and 15.96 both become 16.0 and share an id.
        val rate = round1(record.rate)
        return listOf(
            recordObject(
                externalId(HealthType.RESPIRATORY_RATE, at, rate),
                at,
                null,
                offsetMinutes(record.zoneOffset),
                record,
            ) {
                put("breathsPerMin", rate)
                put("sourceUnit", "br/min")
            },
        )
    }

    // mg/dL, rounded to 1dp; context is mapped from relationToMeal.
    private fun mapBloodGlucose(record: BloodGlucoseRecord): List<JsonObject> {
        val at = record.time.toEpochMilli()
        // The level is converted to mg/dL before rounding, so a reading stored in mmol/L is also
        // sent in mg/dL.
        val mgdl = round1(record.level.inMilligramsPerDeciliter)
        return listOf(
            recordObject(
                externalId(HealthType.BLOOD_GLUCOSE, at, mgdl),
                at,
                null,
                offsetMinutes(record.zoneOffset),
                record,
            ) {
                put("mgdl", mgdl)
                // The meal context is sent but not hashed, so changing only the context keeps the
                // same externalId.
                put("context", glucoseContext(record.relationToMeal))
                put("sourceUnit", "mg/dL")
            },
        )
    }

    /**
     * Writes the fields every object shares, in a fixed order, then runs the mapper's extra block
     * so its fields follow them.
     */
    private fun recordObject(
        externalId: String,
        startTs: Long,
        endTs: Long?,
        tzOffsetMinutes: Int?,
        record: Record,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject = buildJsonObject {
        put("externalId", externalId)
        put("startTs", startTs)
        // A null endTs marks a point-in-time reading; the key is left out rather than written as
        // null.
        endTs?.let { put("endTs", it) }
        tzOffsetMinutes?.let { put("tzOffsetMinutes", it) }
        // The origin package and recording method come from the record's metadata, whatever the
        // type.
        put("sourcePackage", record.metadata.dataOrigin.packageName)
        put("recordingMethod", recordingMethod(record.metadata.recordingMethod))
        extra()
    }

    /**
     * The id has the form hc, the type's idTag, the start millis and a 12-hex-digit hash, joined
     * by colons, so two readings of one type at the same instant differ only in the hash.
     */
    private fun externalId(type: HealthType, startTs: Long, vararg parts: Any?): String =
        "hc:${type.idTag}:$startTs:${shortHash(*parts)}"

    private fun shortHash(vararg parts: Any?): String {
        // Parts are stringified and joined with "|". A null part becomes an empty string, so null
        // and an empty value hash alike.
        val raw = parts.joinToString("|") { it?.toString().orEmpty() }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Only the first six bytes of the SHA-256 digest are kept, each written as two lowercase
        // hex digits, giving 12 characters.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * Integer division of whole seconds: +05:30 is 19800 s, which gives 330 minutes. A null offset
     * stays null, so tzOffsetMinutes is left out.
     */
    private fun offsetMinutes(offset: ZoneOffset?): Int? = offset?.let { it.totalSeconds / 60 }

    /**
     * Automatic and active recording both map to "automatic", and any other code, including
     * unknown, maps to "unknown".
     */
    private fun recordingMethod(value: Int): String = when (value) {
        Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED,
        Metadata.RECORDING_METHOD_ACTIVELY_RECORDED -> "automatic"
        Metadata.RECORDING_METHOD_MANUAL_ENTRY -> "manual"
        else -> "unknown"
    }

    /**
     * Only running, cycling, walking, strength and other-workout codes get their own labels, with
     * treadmill and stationary variants folded in.
     */
    private fun exerciseType(value: Int): String = when (value) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "run"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycle"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walk"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength"
        ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT -> "other"
        else -> "sport"
    }

    // Unmapped values become "unknown".
    private fun glucoseContext(relationToMeal: Int): String = when (relationToMeal) {
        BloodGlucoseRecord.RELATION_TO_MEAL_FASTING -> "fasting"
        BloodGlucoseRecord.RELATION_TO_MEAL_BEFORE_MEAL -> "pre_meal"
        BloodGlucoseRecord.RELATION_TO_MEAL_AFTER_MEAL -> "post_meal"
        BloodGlucoseRecord.RELATION_TO_MEAL_GENERAL -> "random"
        else -> "unknown"
    }

    /** Round to 1 decimal place. */
    private fun round1(value: Double): Double = (value * 10.0).roundToLong() / 10.0

    /**
     * Five-minute heart-rate buckets: 300 seconds, or 300000 milliseconds, used both to pick a
     * bucket and to turn its index back into a start time.
     */
    private companion object {
        const val BUCKET_SECONDS = 300L
        const val BUCKET_MILLIS = BUCKET_SECONDS * 1000L
    }
}
