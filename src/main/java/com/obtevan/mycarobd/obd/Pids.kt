package com.obtevan.mycarobd.obd

/** The live readings: standard OBD-II mode 01 PIDs, the battery voltage, and a few computed from them. */
object Pids {

    /** Keys of extra values handed to the derived readings alongside the polled ones. */
    const val ENGINE_LITRES = "ENGINE_L"
    const val TRIP_KM = "TRIP_KM"
    const val TRIP_LITRES = "TRIP_L"
    const val WINDOW_KMPL = "WIN_KMPL"
    /**
     * The span of the mileage window, which the SMOOTH_MILEAGE note also names.
     */
    const val WINDOW_SECONDS = 5

    /** Below this speed (km/h) the fuel economy readings stay blank. */
    private const val MIN_SPEED = 2.0

    /**
     * The command is "01" followed by the id, and the number is the id read as hex, so "0C"
     * becomes 12.
     */
    private fun mode01(
        id: String, name: String, unit: String, decimals: Int = 0,
        note: String = "", decode: (List<Int>) -> Double?,
    ) = Pid(id, name, unit, "01$id", decimals, id.toInt(16), decode, note = note)

    /**
     * Big-endian pair, so bytes 1A F8 give 6904, which RPM turns into 1726 rpm. Fewer than two
     * bytes yields null.
     */
    private fun word(d: List<Int>): Double? =
        if (d.size >= 2) (d[0] * 256 + d[1]).toDouble() else null

    val RPM = mode01("0C", "RPM", "rpm") { word(it)?.let { v -> v / 4 } }
    val SPEED = mode01("0D", "Speed", "km/h") { it.getOrNull(0)?.toDouble() }
    val COOLANT = mode01("05", "Coolant", "°C") { it.getOrNull(0)?.let { b -> b - 40.0 } }
    val THROTTLE = mode01("11", "Throttle", "%") { it.getOrNull(0)?.let { b -> b * 100.0 / 255 } }
    val LOAD = mode01("04", "Engine load", "%") { it.getOrNull(0)?.let { b -> b * 100.0 / 255 } }
    val INTAKE_TEMP = mode01("0F", "Intake air", "°C") { it.getOrNull(0)?.let { b -> b - 40.0 } }
    val MAP = mode01("0B", "Intake pressure", "kPa") { it.getOrNull(0)?.toDouble() }
    val MAF = mode01("10", "Air flow", "g/s", 1) { word(it)?.let { v -> v / 100.0 } }
    /**
     * A raw value of 128 means 0°. Each step is half a degree.
     */
    val TIMING = mode01("0E", "Timing advance", "°", 1) { it.getOrNull(0)?.let { b -> b / 2.0 - 64 } }
    /**
     * A raw value of 128 means 0 %. The range runs from 0 → −100 % to 255 → about +99.2 %.
     */
    val STFT = mode01("06", "Short fuel trim", "%", 1) { it.getOrNull(0)?.let { b -> (b - 128) * 100.0 / 128 } }
    val LTFT = mode01("07", "Long fuel trim", "%", 1) { it.getOrNull(0)?.let { b -> (b - 128) * 100.0 / 128 } }
    val RUN_TIME = mode01("1F", "Run time", "s") { word(it) }
    val DIST_MIL = mode01("21", "Distance with warning light", "km") { word(it) }
    val FUEL_LEVEL = mode01("2F", "Fuel level", "%") { it.getOrNull(0)?.let { b -> b * 100.0 / 255 } }
    val DIST_RESET = mode01("31", "Distance since reset", "km",
        note = "since fault codes were last cleared") { word(it) }
    val BARO = mode01("33", "Barometer", "kPa") { it.getOrNull(0)?.toDouble() }
    /**
     * Bytes 33 90 give 13200, which reads as 13.2 V.
     */
    val ECU_VOLTAGE = mode01("42", "ECU voltage", "V", 1) { word(it)?.let { v -> v / 1000 } }
    val AMBIENT = mode01("46", "Ambient air", "°C") { it.getOrNull(0)?.let { b -> b - 40.0 } }
    val OIL_TEMP = mode01("5C", "Oil temp", "°C") { it.getOrNull(0)?.let { b -> b - 40.0 } }

    /**
     * A raw value of 100 reads as 5.0 L/h.
     */
    val FUEL_RATE = mode01("5E", "Fuel rate", "L/h", 1) { word(it)?.let { v -> v / 20 } }

    /**
     * d[0] is widened to Long before the 24-bit shift so a high first byte cannot overflow Int.
     * Bytes 00 01 86 A0 give 100000, which reads as 10000.0 km.
     */
    val ODOMETER = mode01("A6", "Odometer", "km",
        note = "newer cars only (2019+)") { d ->
        // km × 10, big-endian over 4 bytes.
        if (d.size >= 4) ((d[0].toLong() shl 24) + (d[1] shl 16) + (d[2] shl 8) + d[3]) / 10.0 else null
    }

    /** Battery straight off the OBD port (ELM327 reports it). */
    val BATTERY = Pid("ATRV", "Battery", "V", command = "ATRV", decimals = 1)

    /** The fuel a running engine burns, in L/h. Prefers the direct "Fuel rate" PID; otherwise works it out
     *  from the air going in:
     *   1. air in from the MAF PID,
     *   2. air in from MAP+RPM speed-density, engine size from [ENGINE_LITRES].
     *  Null when none of these can be read. */
    fun fuelLitresPerHour(v: Map<String, Double>): Double? {
        v[FUEL_RATE.id]?.let { return it }
        val airGps = v[MAF.id] ?: airFlowFromPressure(v) ?: return null
        // Worked example: a MAF of 10 g/s gives 3600 × 10 ÷ 10833.9 ≈ 3.32 L/h. A FUEL_RATE value
        // wins even when it is 0.
        return 3600 * airGps / 10833.9 // 14.7:1 air-fuel ratio × ~737 g per litre of gasoline
    }

    /** Airflow (g/s) worked out from the speed-density formula, for when no airflow PID answers. */
    private fun airFlowFromPressure(v: Map<String, Double>): Double? {
        val map = v[MAP.id] ?: return null // pressure in the manifold (kPa)
        val rpm = v[RPM.id] ?: return null
        val airInTemp = (v[INTAKE_TEMP.id] ?: 35.0) + 273.15 // K; missing → assume a warm engine (~35 °C)
        val litres = v[ENGINE_LITRES] ?: 1.0 // missing → assume 1 L — this fallback is only a backup
        val cylindersPerSecond = rpm / 2 / 60 // /2: a 4-stroke fills each cylinder once per 2 crank turns
        val airVolumePerSecond = cylindersPerSecond * litres / 1000 * 0.85 // cubic m per second, 0.85 = a filled cylinder
        // Worked example: MAP 100 kPa, 3000 rpm, 35 °C, 1 L gives 25 fills/s, 0.02125 m³/s, then
        // 100000 × 0.02125 ÷ (287.05 × 308.15) ≈ 0.024 kg/s, which is about 24 g/s.
        val airWeight = map * 1000 * airVolumePerSecond / (287.05 * airInTemp) // kg per second; 287.05: air's gas constant; 1000 converts kPa to Pa
        return airWeight * 1000 // kg → g
    }

    /** Virtual PID — Mileage = speed ÷ fuel rate. No ELM327 command; computed from the readings we already
     *  poll. Left blank under a couple of km/h, capped at 99.9 km/L. */
    val MILEAGE = Pid(
        "KMPL", "Mileage", "km/L", decimals = 0,
        needs = listOf(SPEED.id, FUEL_RATE.id, MAF.id, MAP.id, RPM.id, INTAKE_TEMP.id),
        derive = { v ->
            val speed = v[SPEED.id]
            val lph = fuelLitresPerHour(v)
            when {
                // The null and speed checks come first, so later branches never divide by a speed
                // under MIN_SPEED.
                speed == null || lph == null || speed < MIN_SPEED -> null
                lph <= 0.0 -> 99.9 // no fuel burned: show the cap
                else -> (speed / lph).coerceAtMost(99.9) // km/h ÷ l/h = km per l
            }
        },
        note = "live fuel economy, like the car's trip computer",
    )

    /** European-style alternative: litres used per 100 km (blank under a couple of km/h). */
    val FUEL_PER_100 = Pid(
        "L100", "Fuel use", "L/100km", decimals = 1,
        needs = listOf(SPEED.id, FUEL_RATE.id, MAF.id, MAP.id, RPM.id, INTAKE_TEMP.id),
        derive = { v ->
            val speed = v[SPEED.id]
            val lph = fuelLitresPerHour(v)
            when {
                // Because speed is at least MIN_SPEED here, the division cannot be by zero. A fuel
                // rate of 0 shows 0 L/100km.
                speed == null || lph == null || speed < MIN_SPEED -> null
                else -> (lph * 100 / speed).coerceAtMost(99.9) // l/h ÷ km/h × 100 = l per 100 km
            }
        },
        note = "live fuel economy, European style",
    )

    /** Average mileage of the live session — total km ÷ total litres used since connecting. */
    val AVG_MILEAGE = Pid(
        "AVGKMPL", "Avg mileage", "km/L", decimals = 0,
        needs = listOf(SPEED.id, FUEL_RATE.id, MAF.id, MAP.id, RPM.id, INTAKE_TEMP.id),
        derive = { v ->
            val km = v[TRIP_KM]
            val used = v[TRIP_LITRES]
            when {
                km == null || used == null -> null
                // Both thresholds keep tiny early totals from showing a wild ratio, such as 0.05
                // km ÷ 0.001 L = 50.
                used < 0.01 || km < 0.1 -> null // not enough driven yet for a meaningful figure
                else -> (km / used).coerceAtMost(99.9)
            }
        },
        note = "average since connecting",
    )

    /** Smoothed version of Mileage ("Mileage (5 s)"), read from the windowed value under [WINDOW_KMPL]. */
    val SMOOTH_MILEAGE = Pid(
        "KMPL5", "Mileage (5 s)", "km/L", decimals = 0,
        needs = listOf(SPEED.id, FUEL_RATE.id, MAF.id, MAP.id, RPM.id, INTAKE_TEMP.id),
        derive = { it[WINDOW_KMPL] },
        note = "steadier live mileage: last $WINDOW_SECONDS seconds, updated every second",
    )

    /** Every reading on offer, polled PIDs and derived ones alike. */
    val ALL: List<Pid> = listOf(
        RPM, SPEED, COOLANT,
        BATTERY, MILEAGE, SMOOTH_MILEAGE, FUEL_PER_100, AVG_MILEAGE,
        THROTTLE, LOAD, INTAKE_TEMP, OIL_TEMP, MAP, MAF,
        FUEL_LEVEL, FUEL_RATE, ODOMETER, DIST_RESET, DIST_MIL, ECU_VOLTAGE,
        TIMING, STFT, LTFT, AMBIENT, BARO, RUN_TIME,
    )

    val DEFAULT_SELECTION = listOf(RPM.id, SPEED.id, COOLANT.id, MILEAGE.id)

    /**
     * Returns null for an id not in ALL. If ids repeat, the first match is returned.
     */
    fun byId(id: String) = ALL.find { it.id == id }
}
