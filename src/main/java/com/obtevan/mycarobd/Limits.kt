package com.obtevan.mycarobd

/**
 * The user's settings: the speed and mileage limits (null for no limit), the warning beeps, the
 * display, the engine size for the mileage estimate and the alert colours (ARGB).
 */
data class Limits(
    val maxSpeed: Double?,
    val minMileage: Double?,
    val beep: Boolean,
    val engineLitres: Double,
    val hud: Boolean,
    val rotation: Rotation,
    val speedOk: Long,
    val speedBad: Long,
    val mileageOk: Long,
    val mileageBad: Long,
) {
    companion object {
        /** The swatches offered for each alert colour, as (name, ARGB). */
        val PALETTE: List<Pair<String, Long>> = listOf(
            "Green" to 0xFF00E5A0,
            "Red" to 0xFFFF5252,
            "Amber" to 0xFFFFB74D,
            "Blue" to 0xFF448AFF,
            "White" to 0xFFFFFFFF,
        )
    }
}
