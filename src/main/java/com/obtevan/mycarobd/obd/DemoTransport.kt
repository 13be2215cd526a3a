package com.obtevan.mycarobd.obd

import java.util.Locale
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

/**
 * A fake ELM327. It answers AT commands and OBD-II PIDs with plausible values and
 * slowly varying signals, so the stack above the transport can run with no car in
 * sight. Responses carry the "\r\r…>" framing of a genuine adapter.
 */
class DemoTransport : ObdTransport {

    override val incoming = Channel<ByteArray>(capacity = Channel.UNLIMITED)
    private val start = System.currentTimeMillis()
    private var echo = true

    override suspend fun connect() { delay(400) }

    override suspend fun write(bytes: ByteArray) {
        // Trimmed and uppercased so "atz\r" and "ATZ" reach the same branch.
        val cmd = String(bytes, Charsets.US_ASCII).trim().uppercase(Locale.ROOT)
        // Longer waits for ATZ and 0100 let the code above run against slow replies.
        delay(when {
            cmd == "ATZ" -> 800
            cmd == "0100" -> 1500
            else -> 50
        })

        val body = respond(cmd)
        val reply = buildString {
            // Echo reads the flag before this command updates it, so the ATE0 reply itself is
            // still echoed.
            if (echo) append(cmd).append('\r')
            append(body).append("\r\r>")
        }
        if (cmd == "ATE0") echo = false
        incoming.send(reply.toByteArray(Charsets.US_ASCII))
    }

    override fun close() { incoming.close() }

    private fun respond(cmd: String): String {
        // Seconds since construction, not since connect().
        val t = (System.currentTimeMillis() - start) / 1000.0
        // Simulated drive cycle: warm-up exponential, eased pedal moving 0..1.
        val warm = 1 - exp(-t / 90.0)
        val pedal = 0.5 + 0.5 * sin(t / 5.0)              // cruise ↔ hard acceleration
        val rpm = 800 + 2400 * pedal                       // 800..3200
        val speed = 45 + 45 * sin(t / 15.0)                // 0..90
        val coolant = 20 + 70 * warm                       // cold start → ~90
        return when {
            // AT board commands
            cmd == "ATZ" -> "\r\rELM327 v1.5"
            cmd == "ATRV" -> "%.1fV".format(Locale.US, 13.9 + 0.3 * sin(t / 3.0))
            cmd == "ATDPN" -> "A6"
            cmd.startsWith("AT") -> "OK"
            // PID support bitmasks
            cmd == "0100" -> "41009E3E8003"
            cmd == "0120" -> "41208002A001"
            cmd == "0140" -> "414044000011"
            cmd == "0160" -> "416000000001"
            cmd == "0180" -> "418000000001"
            cmd == "01A0" -> "41A004000000"
            cmd == "0121" -> "41210000"
            cmd == "0131" -> "4131" + wordHex(1234.0)
            // Grows by t·speed/360 on top of 482134, so at t=0 this sends "00075B56".
            cmd == "01A6" -> "41A6" + "%08X".format((t / 36 * 10 * speed / 100 + 482134.0).toLong())
            // Live PIDs
            cmd == "0104" -> "4104" + byteHex(255 * (0.2 + 0.6 * pedal))
            // The coolant PID is sent as °C + 40, so the 20 °C cold start becomes 60, sent as
            // "3C".
            cmd == "0105" -> "4105" + byteHex(40 + coolant)
            cmd == "0106" -> "4106" +
                byteHex(128 + 3 * sin(t))
            cmd == "0107" -> "4107" + byteHex(130.0)              // LTFT +1.6%
            cmd == "010B" -> "410B" + byteHex(30 + 70 * pedal)    // kPa
            cmd == "010C" -> "410C" + wordHex(4 * rpm)            // quarter-RPM units
            cmd == "010D" -> "410D" + byteHex(speed)
            cmd == "010E" -> "410E" + byteHex(152.0)              // (152-128)/2 = +12°
            cmd == "010F" -> "410F" + byteHex(75.0)
            cmd == "0111" -> "4111" + byteHex(255 * (0.1 + 0.6 * pedal))
            cmd == "011F" -> "411F" + wordHex(t)                  // seconds since start
            cmd == "012F" -> "412F" + byteHex(158.1)
            cmd == "0133" -> "4133" + byteHex(101.0)              // kPa
            cmd == "0142" -> "4142" + wordHex(14100.0)            // 14.1 V
            cmd == "0146" -> "4146" + byteHex(68.0)               // ambient
            cmd == "015C" -> "415C" + byteHex(coolant + 5 + 40)
            else -> "NO DATA"
        }
    }

    // SAE J1979 encoders (what the ECU actually puts on the bus).
    private fun byteHex(v: Double) = v.toInt().coerceIn(0, 255).toString(16).uppercase().padStart(2, '0')
    /**
     * Both encoders truncate, then clamp, so 70000.0 gives "FFFF" and -3.0 gives "0000";
     * wordHex(t) stops at FFFF after about 18 hours.
     */
    private fun wordHex(v: Double) = v.toInt().coerceIn(0, 0xFFFF).toString(16).uppercase().padStart(4, '0')
}
