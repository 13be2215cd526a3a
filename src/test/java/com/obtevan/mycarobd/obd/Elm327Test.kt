package com.obtevan.mycarobd.obd

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The ELM327 handshake, the supported-PID bitmap and reply parsing. Robolectric runs it, as outside
 *  it kotlinx-coroutines finds the android.jar on the class path and fails to start. */
@RunWith(AndroidJUnit4::class)
class Elm327Test {
    /** An adapter whose car answers as [car] says (null: no answer at all); AT commands get OK. */
    private class Scripted(val car: (String) -> String?) : ObdTransport {
        override val incoming = Channel<ByteArray>(Channel.UNLIMITED)
        override suspend fun connect() {}
        override suspend fun write(bytes: ByteArray) {
            val cmd = String(bytes).trim()
            val body = when (cmd) {
                "ATZ" -> "ELM327 v2.1"
                "ATRV" -> "12.6V"
                "ATDPN" -> "A7"
                else -> if (cmd.startsWith("AT")) "OK" else car(cmd) ?: return
            }
            incoming.trySend("$cmd\r$body\r\r>".toByteArray())
        }
        override fun close() { incoming.close() }
    }

    @Test fun handshakeOverTheDemoAdapterReadsItsBitmap() = runBlocking {
        val elm = Elm327(DemoTransport())
        val log = mutableListOf<String>()
        elm.init { log += it }
        assertEquals("ELM327 v1.5", elm.version)
        assertEquals("A6", elm.protocol)
        assertTrue(elm.carReady)
        // 0100 → 9E3E8003, 0120 → 8002A001, … each range chained by its last bit.
        val expected = setOf(0x01, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x11, 0x1F, 0x20,
            0x21, 0x2F, 0x31, 0x33, 0x40, 0x42, 0x46, 0x5C, 0x60, 0x80, 0xA0, 0xA6)
        assertEquals(expected, elm.supportedPids)
        assertEquals(listOf("Adapter: ELM327 v1.5", "Looking for the car…", "Protocol: A6"), log)
        assertEquals(1234.0, elm.read(Pids.DIST_RESET)!!, 0.0)
    }

    @Test fun engineOffUntilTheCarAnswers() = runBlocking {
        var ignition = false
        val elm = Elm327(Scripted { if (!ignition) "NO DATA" else if (it == "0100") "41 00 80 00 00 00" else "41 0D 32" })
        elm.init()
        assertFalse(elm.carReady)
        assertEquals(emptySet<Int>(), elm.supportedPids)
        // The battery comes from the adapter, so it reads with the engine off; car PIDs don't.
        assertEquals(12.6, elm.read(Pids.BATTERY)!!, 0.0)
        assertNull(elm.read(Pids.SPEED))
        ignition = true
        assertTrue(elm.probeCar())
        assertEquals(setOf(0x01), elm.supportedPids)
        assertEquals("A7", elm.protocol)
        assertEquals(50.0, elm.read(Pids.SPEED)!!, 0.0)
    }

    @Test fun badRepliesReadAsNothing() = runBlocking {
        var reply = ""
        val elm = Elm327(Scripted { if (it == "0100") "4100FFFFFFFE" else reply })
        elm.init()
        for (bad in listOf("NO DATA", "410D3", "410DZZ", "4105 7B")) {
            reply = bad
            assertNull(bad, elm.read(Pids.SPEED))
        }
        // Headers and spaces around the "41 0D" echo are passed over; the first valid line wins.
        reply = "SEARCHING...\r7E8 03 41 0D 3C\r410D 50"
        assertEquals(60.0, elm.read(Pids.SPEED)!!, 0.0)
    }

    @Test fun silenceAndAClosedLinkThrow() = runBlocking {
        val t = Scripted { null }
        val elm = Elm327(t)
        assertEquals("No reply to 010D", runCatching { elm.send("010D", timeoutMs = 200) }.exceptionOrNull()?.message)
        t.close()
        val closed = runCatching { elm.send("ATZ") }.exceptionOrNull()
        assertTrue(closed is ObdException)
        assertEquals("Bluetooth link closed", closed?.message)
    }
}
