package com.obtevan.mycarobd.obd

/**
 * One OBD-II PID we can decode.
 * @param command the command sent to the dongle
 * @param pidByte PID byte we extract from the reply header "41 XX"
 * @param decode converts the data bytes into a number (or null if mis-framed)
 * @param derive build the value from already-read pids instead of from raw bytes.
 *        [needs] names which ones.
 */
data class Pid(
    val id: String,
    val name: String,
    val unit: String,
    val command: String = "",
    val decimals: Int = 0,
    val pidByte: Int? = null,
    val decode: (List<Int>) -> Double? = { null },
    val needs: List<String> = emptyList(),
    val derive: ((Map<String, Double>) -> Double?)? = null,
    val note: String = ""
) {
    // A pid counts as derived whenever derive is set, even if a command or decoder is also given.
    val isDerived get() = derive != null
}
