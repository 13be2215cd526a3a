/*
 * Checks how Pids decodes raw OBD-II bytes and how it derives readings from other readings,
 * calling each pid's decode or derive directly. decode takes the data bytes as Ints. derive takes
 * a map from reading id to value, where a missing key stands for a reading the car has not given.
 */
package com.obtevan.mycarobd.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Decoding of the raw PIDs and the rules of the derived readings. */
class PidsTest {
    private fun decode(pid: Pid, vararg bytes: Int) = pid.decode(bytes.toList())
    private fun derive(pid: Pid, vararg values: Pair<String, Double>) = pid.derive!!(values.toMap())

    @Test fun decodesTheStandardFormulas() {
        // RPM is (256·A + B) / 4, so 0x1A, 0xF8 gives (6656 + 248) / 4 = 1726. With one byte too
        // few the result is null.
        assertEquals(1726.0, decode(Pids.RPM, 0x1A, 0xF8)!!, 0.0)
        assertNull(decode(Pids.RPM, 0x1A))
        assertEquals(-40.0, decode(Pids.COOLANT, 0)!!, 0.0)
        assertEquals(0.0, decode(Pids.TIMING, 128)!!, 0.0)
        assertEquals(-100.0, decode(Pids.STFT, 0)!!, 0.0)
        assertEquals(13.2, decode(Pids.ECU_VOLTAGE, 0x33, 0x90)!!, 1e-9)
        assertEquals(5.0, decode(Pids.FUEL_RATE, 0, 100)!!, 0.0)
        assertEquals(10000.0, decode(Pids.ODOMETER, 0, 1, 0x86, 0xA0)!!, 0.0)
        // A high first byte must not overflow.
        assertEquals(0xFF000000L / 10.0, decode(Pids.ODOMETER, 0xFF, 0, 0, 0)!!, 0.0)
        assertNull(decode(Pids.SPEED))
    }

    @Test fun fuelRatePrefersTheCarsOwnThenAirFlowThenPressure() {
        // The car's own rate under 5E wins even at zero, so a reported 0.0 is not replaced by the
        // air-flow estimate from 10.
        assertEquals(0.0, Pids.fuelLitresPerHour(mapOf("5E" to 0.0, "10" to 10.0))!!, 0.0)
        assertEquals(3600 * 10 / 10833.9, Pids.fuelLitresPerHour(mapOf("10" to 10.0))!!, 1e-9)
        // Speed-density: 100 kPa, 3000 rpm, 35 °C (the default), 1 L (the default) ≈ 24 g/s of air.
        val air = 100_000 * (3000.0 / 2 / 60 * 1.0 / 1000 * 0.85) / (287.05 * 308.15) * 1000
        assertEquals(3600 * air / 10833.9, Pids.fuelLitresPerHour(mapOf("0B" to 100.0, "0C" to 3000.0))!!, 1e-9)
        val twoLitres = Pids.fuelLitresPerHour(mapOf("0B" to 100.0, "0C" to 3000.0, Pids.ENGINE_LITRES to 2.0))!!
        assertEquals(2 * 3600 * air / 10833.9, twoLitres, 1e-9)
        assertNull(Pids.fuelLitresPerHour(mapOf("0B" to 100.0)))
    }

    @Test fun mileageRules() {
        // Mileage is speed over fuel rate: 60 / 3 = 20. At too low a speed, or without a fuel
        // rate, it is null. 60 / 0 and 120 / 0.1 = 1200 are both capped at 99.9.
        assertEquals(20.0, derive(Pids.MILEAGE, "0D" to 60.0, "5E" to 3.0)!!, 1e-9)
        assertNull(derive(Pids.MILEAGE, "0D" to 1.0, "5E" to 3.0))
        assertNull(derive(Pids.MILEAGE, "0D" to 60.0))
        assertEquals(99.9, derive(Pids.MILEAGE, "0D" to 60.0, "5E" to 0.0)!!, 0.0)
        assertEquals(99.9, derive(Pids.MILEAGE, "0D" to 120.0, "5E" to 0.1)!!, 0.0)

        assertEquals(5.0, derive(Pids.FUEL_PER_100, "0D" to 60.0, "5E" to 3.0)!!, 1e-9)
        assertNull(derive(Pids.FUEL_PER_100, "0D" to 1.0, "5E" to 3.0))
        assertEquals(99.9, derive(Pids.FUEL_PER_100, "0D" to 3.0, "5E" to 30.0)!!, 0.0)

        // The trip average is 1.5 / 0.1 = 15. Too short a trip or too little fuel gives null
        // instead.
        assertEquals(15.0, derive(Pids.AVG_MILEAGE, Pids.TRIP_KM to 1.5, Pids.TRIP_LITRES to 0.1)!!, 1e-9)
        assertNull(derive(Pids.AVG_MILEAGE, Pids.TRIP_KM to 0.05, Pids.TRIP_LITRES to 0.1))
        assertNull(derive(Pids.AVG_MILEAGE, Pids.TRIP_KM to 1.5, Pids.TRIP_LITRES to 0.001))

        // The smoothed mileage passes WINDOW_KMPL through unchanged and is null without it.
        assertEquals(17.0, derive(Pids.SMOOTH_MILEAGE, Pids.WINDOW_KMPL to 17.0)!!, 0.0)
        assertNull(derive(Pids.SMOOTH_MILEAGE))
    }

    @Test fun lookUpById() {
        assertEquals(Pids.SPEED, Pids.byId("0D"))
        assertNull(Pids.byId("nope"))
        assertEquals(listOf("0C", "0D", "05", "KMPL"), Pids.DEFAULT_SELECTION)
    }
}
