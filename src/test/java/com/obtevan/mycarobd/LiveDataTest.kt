/*
 * Drives ObdViewModel end to end over the demo link, checking what arrives in its connection,
 * readings, supportedPids and log flows. Each test calls connectDemo and then polls with waitFor,
 * which idles the main looper between checks, since the link runs on its own threads. JUnit makes
 * a new instance, and so a new vm, for each test, and disconnect after each one stops any link
 * still running.
 */
package com.obtevan.mycarobd

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtevan.mycarobd.obd.ObdTransport
import com.obtevan.mycarobd.obd.Pids
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The live-data job: ObdViewModel, Elm327 and Pids as the app joins them, over DemoTransport. */
@RunWith(AndroidJUnit4::class)
class LiveDataTest {
    private val vm = ObdViewModel(ApplicationProvider.getApplicationContext())

    @After fun disconnect() = vm.disconnect()

    private fun value(id: String) = vm.readings.value[id]?.value

    @Test fun demoLinkGoesLiveAndReadingsArrive() {
        // Both toggles run before connectDemo, so the selection the live job starts from already
        // reflects them.
        vm.toggle(Pids.SMOOTH_MILEAGE)
        vm.toggle(Pids.FUEL_PER_100)
        vm.connectDemo()
        waitFor { vm.connection.value is Connection.Live }
        val live = vm.connection.value as Connection.Live
        assertEquals("ELM327 v1.5", live.adapter)
        assertEquals("A6", live.protocol)
        assertFalse(live.waitingForCar)
        assertTrue(vm.supportedPids.value.containsAll(listOf(0x0C, 0x0D, 0x05, 0xA6)))

        // selected holds PID id strings, and TRIP_KM and TRIP_LITRES are ids too, so every entry
        // goes through value(); the wait ends only once each has a non-null reading.
        val wanted = vm.selected.value + listOf(Pids.TRIP_KM, Pids.TRIP_LITRES)
        waitFor { wanted.all { value(it) != null } }
        // The !! means a reading that turned null again after the wait fails with a
        // NullPointerException, not with an assertion message.
        assertTrue(value(Pids.RPM.id)!! in 800.0..3200.0)
        assertTrue(value(Pids.COOLANT.id)!! in 19.0..91.0)
        assertTrue(value(Pids.TRIP_KM)!! > 0 && value(Pids.TRIP_LITRES)!! > 0)
        // Derived from speed and the fuel rate worked out from intake pressure and RPM.
        assertTrue(value(Pids.MILEAGE.id)!! in 0.1..99.9)
        assertTrue(value(Pids.FUEL_PER_100.id)!! in 0.1..99.9)
    }

    @Test fun lostLinkReconnects() {
        vm.connectDemo()
        waitFor { vm.connection.value is Connection.Live }
        // The adapter goes away under the poll loop.
        val field = ObdViewModel::class.java.getDeclaredField("transport").apply { isAccessible = true }
        (field.get(vm) as ObdTransport).close()
        // Waiting for the "Link lost" step first proves the drop was noticed, so the Live state
        // awaited next is a new connection and not the old one still reported.
        waitFor { (vm.connection.value as? Connection.Connecting)?.step?.startsWith("Link lost") == true }
        waitFor { vm.connection.value is Connection.Live }
        assertTrue(vm.log.value.any { it.startsWith("Error") })
    }

    @Test fun disconnectCancelsAConnectQuietly() {
        vm.connectDemo()
        // As the user waits for the Connecting card's Cancel.
        waitFor { vm.connection.value is Connection.Connecting }
        vm.disconnect()
        // Gives the cancelled connect time to finish, so the checks below see where it settled:
        // Idle rather than Failed, with no Error line logged.
        Thread.sleep(1500)
        assertEquals(Connection.Idle, vm.connection.value)
        assertTrue(vm.log.value.none { it.startsWith("Error") })
    }
}
