/*
 * Maps each Health Connect record type the bridge reads to the strings that describe it in uploads
 * and to the read permission it needs. The companion lookups turn a record instance or a batch key
 * back into its entry. Every lookup is a linear scan over `entries`, so declaration order decides
 * which entry wins if two could match.
 */
package uk.dravifen.glucose.healthbridge.data.model

import androidx.health.connect.client.permission.HealthPermission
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
import kotlin.reflect.KClass

/**
 * One Health Connect record type the bridge can read.
 *
 * [batchKey] identifies the type's entry in an envelope's `batches` object,
 * [idTag] tags ids derived for this type, [canonicalUnit] names the unit
 * values are reported in, and [permission] is the read permission needed
 * for [recordClass].
 */
enum class HealthType(
    val batchKey: String,
    val idTag: String,
    val canonicalUnit: String,
    val recordClass: KClass<out Record>,
    val permission: String,
) {
    /**
     * In every entry the batch key and the id tag are the same string. These strings are data
     * keys, so renaming one changes what `byBatchKey` accepts, not just a label. Each permission
     * is built from the same class as `recordClass`, which keeps the permission and the record
     * class paired.
     */
    STEPS("steps", "steps", "count", StepsRecord::class,
        HealthPermission.getReadPermission(StepsRecord::class)),
    HEART_RATE("heartRate", "heartRate", "bpm", HeartRateRecord::class,
        HealthPermission.getReadPermission(HeartRateRecord::class)),
    RESTING_HEART_RATE("restingHeartRate", "restingHeartRate", "bpm", RestingHeartRateRecord::class,
        HealthPermission.getReadPermission(RestingHeartRateRecord::class)),
    /**
     * Sleep and exercise are session records, and their canonical unit is minutes rather than a
     * count of samples.
     */
    SLEEP("sleep", "sleep", "min", SleepSessionRecord::class,
        HealthPermission.getReadPermission(SleepSessionRecord::class)),
    EXERCISE("exercise", "exercise", "min", ExerciseSessionRecord::class,
        HealthPermission.getReadPermission(ExerciseSessionRecord::class)),
    WEIGHT("weight", "weight", "kg", WeightRecord::class,
        HealthPermission.getReadPermission(WeightRecord::class)),
    BODY_FAT("bodyFat", "bodyFat", "%", BodyFatRecord::class,
        HealthPermission.getReadPermission(BodyFatRecord::class)),
    /**
     * A single unit string covers this type even though its records hold both systolic and
     * diastolic values.
     */
    BLOOD_PRESSURE("bloodPressure", "bloodPressure", "mmHg", BloodPressureRecord::class,
        HealthPermission.getReadPermission(BloodPressureRecord::class)),
    OXYGEN_SATURATION("oxygenSaturation", "oxygenSaturation", "%", OxygenSaturationRecord::class,
        HealthPermission.getReadPermission(OxygenSaturationRecord::class)),
    NUTRITION("nutrition", "nutrition", "kcal", NutritionRecord::class,
        HealthPermission.getReadPermission(NutritionRecord::class)),
    DISTANCE("distance", "distance", "m", DistanceRecord::class,
        HealthPermission.getReadPermission(DistanceRecord::class)),
    TOTAL_CALORIES("totalCalories", "totalCalories", "kcal", TotalCaloriesBurnedRecord::class,
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)),
    HRV("hrv", "hrv", "ms", HeartRateVariabilityRmssdRecord::class,
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)),
    RESPIRATORY_RATE("respiratoryRate", "respiratoryRate", "br/min", RespiratoryRateRecord::class,
        HealthPermission.getReadPermission(RespiratoryRateRecord::class)),
    /**
     * The semicolon ends the entry list; new types must go before it and need both the record
     * class and its permission.
     */
    BLOOD_GLUCOSE("bloodGlucose", "bloodGlucose", "mg/dL", BloodGlucoseRecord::class,
        HealthPermission.getReadPermission(BloodGlucoseRecord::class));

    companion object {
        /** Upper bound on the number of records handled per type. */
        const val MAX_RECORDS_PER_TYPE = 1000

        /**
         * Returns the first entry whose class accepts the record, so a `HeartRateRecord` gives
         * `HEART_RATE`. A record of any type not listed here gives null, and callers must handle
         * that case.
         */
        fun forRecord(record: Record): HealthType? = entries.firstOrNull { it.recordClass.isInstance(record) }

        /**
         * The match is exact and case-sensitive, so "heartRate" gives `HEART_RATE` while
         * "HeartRate" or an unknown key gives null.
         */
        fun byBatchKey(key: String): HealthType? = entries.firstOrNull { it.batchKey == key }
    }
}
