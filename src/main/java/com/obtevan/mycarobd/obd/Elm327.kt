package com.obtevan.mycarobd.obd

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * ELM327 flow:
 *  - init() runs ATZ, ATI (version), ATE0, ATL0, ATS0, ATH0, ATSP0 (auto),
 *    ATAT1, then probeCar() sends 0100 once (15 s timeout) and, when the car answers,
 *    reads the supported-PID bitmap and ATDPN for the active protocol.
 *  - read() decodes one PID per call; a NO DATA or garbled reply yields null.
 */
class Elm327(private val transport: ObdTransport) {

    var carReady = false
        private set
    var version = ""
        private set
    var protocol = ""
        private set

    /** PIDs the car answered 0100/01C0 for — NOT every PID we know how to decode. */
    var supportedPids: Set<Int> = emptySet()
        private set

    private val pending = StringBuilder()

    /** One-time init. Adapter setup, then car probing. */
    suspend fun init(log: (String) -> Unit = {}) {
        drain()
        val atz = send("ATZ", timeoutMs = 4000)
        version = atz.lines().lastOrNull { it.contains("ELM", ignoreCase = true) }
            ?: send("ATI", timeoutMs = 2000)
        log("Adapter: $version")

        send("ATE0"); send("ATL0"); send("ATS0"); send("ATH0")
        send("ATSP0")            // automatic protocol selection
        send("ATAT1")            // adaptive timing

        log("Looking for the car…")
        if (probeCar()) {
            log("Protocol: $protocol")
        } else {
            log("No answer from the car yet (ignition on?)")
        }
    }

    /** Sends 0100 once and checks for an answer. On success detects the supported-PID
     *  bitmap (PIDs 20, 40, …) and notes the protocol. */
    suspend fun probeCar(): Boolean {
        val first = send("0100", timeoutMs = 15000)
        // On failure carReady stays false, and read() returns null for car PIDs until a probe
        // succeeds.
        if (dataBytes(first, 0x01, 0x00) == null) return false
        supportedPids = detectSupportedPids(first)
        protocol = send("ATDPN", timeoutMs = 2000).trim()
        carReady = true
        return true
    }

    private suspend fun detectSupportedPids(first0100: String): Set<Int> {
        val found = mutableSetOf<Int>()
        var base = 0x00
        var response = first0100
        while (true) {
            val data = dataBytes(response, 0x01, base) ?: break
            // A bitmap needs four bytes; a shorter reply ends detection with what was found so
            // far.
            if (data.size < 4) break
            for (i in 0 until 32) {
                val byte = data[i / 8]
                // Bits run MSB-first from data[0], so bit i marks PID base+i+1; data[0]=0xBE at
                // base 0 gives PIDs 1, 3, 4, 5, 6 and 7.
                if ((byte shr (7 - i % 8)) and 1 == 1) found += base + i + 1
            }
            // Bit 32 set means PIDs continue at base+32; stop after 0xC0.
            if (base + 0x20 > 0xC0 || base + 0x20 !in found) break
            base += 0x20
            response = send("01" + "%02X".format(base), timeoutMs = 3000)
        }
        return found
    }

    /** Reads and decodes one PID. Returns null when unsupported, unanswered, or garbled. */
    suspend fun read(pid: Pid): Double? {
        if (pid.command == "ATRV") {
            val raw = send(pid.command, timeoutMs = 3000)
            return Regex("""(\d+(\.\d+)?)\s*V""").find(raw)?.groupValues?.get(1)?.toDoubleOrNull()
        }
        val byte = pid.pidByte ?: return null
        // ATRV is handled above this check, so voltage reads work before the car answers.
        if (!carReady) return null
        val response = send(pid.command, timeoutMs = 3000)
        val data = dataBytes(response, 0x01, byte) ?: return null   // NO DATA / garbled → skip
        return pid.decode(data)
    }

    /** Strips spaces, requires the "41<pid>" echo, returns the data bytes as ints. */
    private fun dataBytes(response: String, mode: Int, pid: Int): List<Int>? {
        // Mode 0x01 with PID 0x0D gives the prefix "410D".
        val prefix = "%02X%02X".format(mode + 0x40, pid)
        for (raw in response.lines()) {
            val line = raw.replace(" ", "").uppercase()
            val idx = line.indexOf(prefix)
            if (idx < 0) continue
            val payload = line.substring(idx + prefix.length)
            // An empty, odd-length or non-hex payload skips to the next line; the first valid line
            // wins.
            if (payload.isEmpty() || payload.length % 2 != 0) continue
            if (payload.any { it !in "0123456789ABCDEF" }) continue
            return payload.chunked(2).map { it.toInt(16) }
        }
        return null
    }

    /** Writes one command, returns the response text (prompt stripped). Throws on timeout
     *  or closed link. */
    suspend fun send(command: String, timeoutMs: Long = 2000): String {
        transport.write((command + "\r").toByteArray(Charsets.US_ASCII))
        val reply = readUntilPrompt(timeoutMs) ?: throw ObdException("No reply to $command")
        return reply.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != command && it != "SEARCHING..." }
            .joinToString("\n")
    }

    /** Accumulates chunks until '>' arrives; returns null on timeout. */
    private suspend fun readUntilPrompt(timeoutMs: Long): String? {
        val already = pending.indexOf('>')
        // A reply left over from an earlier chunk is returned without waiting for new data.
        if (already >= 0) return take(already)
        return withTimeoutOrNull(timeoutMs) {
            while (true) {
                val chunk = try {
                    transport.incoming.receive()
                } catch (e: ClosedReceiveChannelException) {
                    // A closed link throws instead of returning null, so send never reports it as
                    // a timeout.
                    throw ObdException("Bluetooth link closed")
                }
                pending.append(String(chunk, Charsets.US_ASCII))
                val i = pending.indexOf('>')
                if (i >= 0) return@withTimeoutOrNull take(i)
            }
            @Suppress("UNREACHABLE_CODE") null
        }
    }

    private fun take(promptIndex: Int): String {
        val text = pending.substring(0, promptIndex)
        // The prompt is removed too, so anything after it stays buffered for the next reply.
        pending.delete(0, promptIndex + 1)
        return text.replace("\u0000", "")
    }

    private suspend fun drain() {
        pending.clear()
        try {
            // Stale bytes are discarded until 300 ms pass with no data, so they are not read as
            // the ATZ reply.
            withTimeoutOrNull(300) { while (true) transport.incoming.receive() }
        } catch (_: ClosedReceiveChannelException) {
            // initial drain — treat as empty
        }
    }
}
