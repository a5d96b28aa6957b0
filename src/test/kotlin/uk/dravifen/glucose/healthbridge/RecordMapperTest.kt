package uk.dravifen.glucose.healthbridge

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Mass
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.dravifen.glucose.healthbridge.data.model.HealthType
import uk.dravifen.glucose.healthbridge.data.uploader.RecordMapper

@RunWith(RobolectricTestRunner::class)
class RecordMapperTest {
    private val mapper = RecordMapper()
    private val t0 = Instant.ofEpochSecond(1_700_000_100L / 300 * 300)

    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
    private fun JsonObject.long(key: String) = getValue(key).jsonPrimitive.long

    @Test
    fun heartRateBecomesOneAverageForEachFiveMinuteBucket() {
        val record = heartRate(t0, 70, 73, 75, 77, 79, 80)
        val out = mapper.map(HealthType.HEART_RATE, record)
        assertEquals(2, out.size)
        assertEquals(t0.toEpochMilli(), out[0].long("startTs"))
        assertEquals(t0.toEpochMilli() + 300_000, out[0].long("endTs"))
        assertEquals(75, out[0].int("bpm")) // (70+73+75+77+79) / 5 = 74.8
        assertEquals(5, out[0].int("sampleCount"))
        assertEquals(80, out[1].int("bpm"))
        assertTrue(mapper.map(HealthType.HEART_RATE, heartRate(t0)).isEmpty())
    }

    @Test
    fun sleepTotalsItsStagesAndListsTheSegmentsInOrder() {
        val stages = listOf(
            SleepSessionRecord.Stage(t0.plusSeconds(3600), t0.plusSeconds(5400), SleepSessionRecord.STAGE_TYPE_DEEP),
            SleepSessionRecord.Stage(t0, t0.plusSeconds(3600), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(t0.plusSeconds(5400), t0.plusSeconds(6600), SleepSessionRecord.STAGE_TYPE_REM),
            SleepSessionRecord.Stage(t0.plusSeconds(6600), t0.plusSeconds(6900), SleepSessionRecord.STAGE_TYPE_OUT_OF_BED),
        )
        val record = SleepSessionRecord(t0, ZoneOffset.UTC, t0.plusSeconds(7200), ZoneOffset.UTC, Metadata.manualEntry(), stages = stages)
        val out = mapper.map(HealthType.SLEEP, record).single()
        assertEquals(120, out.int("durationMin"))
        assertEquals(listOf(60, 30, 20, 0), listOf("lightMin", "deepMin", "remMin", "awakeMin").map { out.int(it) })
        assertEquals(out["stages"]!!.jsonObject.int("deepMin"), 30)
        val segments = out["segments"]!!.jsonArray.map { it.jsonObject["stage"]!!.jsonPrimitive.content }
        assertEquals(listOf("light", "deep", "rem", "unknown"), segments)

        val plain = mapper.map(HealthType.SLEEP, sleep(t0)).single()
        assertFalse("lightMin" in plain)
        val short = SleepSessionRecord(t0, null, t0.plusSeconds(59), null, Metadata.manualEntry())
        assertTrue(mapper.map(HealthType.SLEEP, short).isEmpty())
    }

    @Test
    fun externalIdsAreStableAndFollowTheValues() {
        val id = mapper.map(HealthType.STEPS, steps(t0, 500)).single()["externalId"]!!.jsonPrimitive.content
        assertEquals(id, mapper.map(HealthType.STEPS, steps(t0, 500)).single()["externalId"]!!.jsonPrimitive.content)
        assertTrue(Regex("hc:steps:${t0.toEpochMilli()}:[0-9a-f]{12}").matches(id))
        val weight = { kg: Double -> WeightRecord(t0, null, Mass.kilograms(kg), Metadata.manualEntry()) }
        val weightId = { kg: Double -> mapper.map(HealthType.WEIGHT, weight(kg)).single()["externalId"]!!.jsonPrimitive.content }
        assertEquals(weightId(70.01), weightId(70.04))
        assertNotEquals(weightId(70.0), weightId(70.1))
        assertTrue(mapper.map(HealthType.WEIGHT, steps(t0)).isEmpty())
    }

    @Test
    fun pointsInTimeHaveNoEndAndRoundTheirValue() {
        val record = WeightRecord(t0, ZoneOffset.ofHoursMinutes(5, 30), Mass.kilograms(70.04), Metadata.manualEntry())
        val out = mapper.map(HealthType.WEIGHT, record).single()
        assertEquals(t0.toEpochMilli(), out.long("startTs"))
        assertFalse("endTs" in out)
        assertEquals(330, out.int("tzOffsetMinutes"))
        assertEquals("70.0", out["kg"]!!.jsonPrimitive.content)
        assertEquals("manual", out["recordingMethod"]!!.jsonPrimitive.content)
    }

    @Test
    fun glucoseSaysWhetherItWasTakenBeforeOrAfterAMeal() {
        val context = { relation: Int ->
            val record = BloodGlucoseRecord(t0, null, Metadata.manualEntry(), BloodGlucose.millimolesPerLiter(5.5), relationToMeal = relation)
            mapper.map(HealthType.BLOOD_GLUCOSE, record).single()["context"]!!.jsonPrimitive.content
        }
        assertEquals("pre_meal", context(BloodGlucoseRecord.RELATION_TO_MEAL_BEFORE_MEAL))
        assertEquals("post_meal", context(BloodGlucoseRecord.RELATION_TO_MEAL_AFTER_MEAL))
    }
}
