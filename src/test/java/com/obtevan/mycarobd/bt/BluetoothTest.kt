/*
 * Launches MainActivity under a chosen Bluetooth state and checks the Devices screen's cards, list
 * order, scan merging and connections. launch grants or denies DeviceScanner's permissions, turns
 * the adapter on or off, forgets the cached view-model factory and captures the ObdViewModel.
 * Devices are made through Robolectric shadows with a name, type and bond state.
 * createEmptyComposeRule launches nothing itself, so launch must run before any node lookup. Each
 * connection test pairs a device, lets BluetoothElm327 answer on it, taps it and waits for a speed
 * reading.
 */
package com.obtevan.mycarobd.bt

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtevan.mycarobd.Connection
import com.obtevan.mycarobd.MainActivity
import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.forgetFirstApplication
import com.obtevan.mycarobd.obd.Pids
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import stubs.BluetoothElm327

/** The Bluetooth jobs on the Devices screen, over Robolectric's radio and the stand-in adapter. */
@RunWith(AndroidJUnit4::class)
class BluetoothTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read anew on each use; it can be null while Bluetooth is marked unsupported, which is why
     * launch goes through adapter?.let.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private lateinit var vm: ObdViewModel

    private fun device(address: String, name: String, type: Int, paired: Boolean): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
            shadowOf(it).setBondState(if (paired) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        }

    private fun launch(granted: Boolean = true, on: Boolean = true): ActivityScenario<MainActivity> {
        // The spread passes each permission DeviceScanner asks for, so the screen sees them all
        // granted or all denied.
        if (granted) shadowOf(app).grantPermissions(*DeviceScanner.requiredPermissions())
        else shadowOf(app).denyPermissions(*DeviceScanner.requiredPermissions())
        adapter?.let { shadowOf(it).setEnabled(on) }
        // Needed before every launch, as stateCardsInTheirOrder launches three times in one test.
        forgetFirstApplication()
        // onActivity runs on the main thread before launch returns, so vm is set for the caller.
        return ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[ObdViewModel::class.java] }
    }

    /**
     * Smaller tops sit higher on screen, so the list order is compared through these values.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun stateCardsInTheirOrder() {
        // The unsupported flag is static on the shadow; it is set back to true before the next
        // launch so later launches have an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // use closes the scenario, so the next launch starts a fresh activity with the new state.
        launch().use { compose.onNodeWithText("This device has no Bluetooth.").assertExists() }
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        launch(granted = false, on = false).use { compose.onNodeWithText("Grant Bluetooth permission").assertExists() }
        // Left open, as the rest of the test works on this screen.
        launch(on = false)
        compose.onNodeWithText("Turn on Bluetooth").assertExists()
        // Turned on in the system settings: the screen notices within a second.
        shadowOf(adapter).setEnabled(true)
        // Moves the compose clock past the screen's one-second check, so it sees the adapter
        // turned on.
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText("Bluetooth adapters").assertExists()
    }

    @Test fun pairedFirstThenByNameAndScanMergesByAddress() {
        val zulu = device("00:00:00:00:00:01", "Zulu OBD", BluetoothDevice.DEVICE_TYPE_CLASSIC, paired = true)
        val alpha = device("00:00:00:00:00:02", "Alpha OBD", BluetoothDevice.DEVICE_TYPE_LE, paired = true)
        shadowOf(adapter).setBondedDevices(setOf(zulu, alpha))
        // commit writes the last device before launch, so Zulu's card reads "last used".
        app.getSharedPreferences("obdview", Context.MODE_PRIVATE).edit().putString("last_device", zulu.address).commit()
        val both = device("00:00:00:00:00:03", "Both ways", BluetoothDevice.DEVICE_TYPE_UNKNOWN, paired = false)
        val ble = device("00:00:00:00:00:04", "Beacon OBD", BluetoothDevice.DEVICE_TYPE_LE, paired = false)
        // Scan results are queued on the BLE scanner's shadow before launch and come back when
        // Scan starts.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(both, null, -50, 0))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(ble, null, -60, 0))
        launch()
        compose.onNodeWithText("00:00:00:00:00:01  ·  Classic  ·  paired  ·  last used").assertExists()
        // With both paired, the name decides: Alpha above Zulu.
        assertTrue(top("Alpha OBD") < top("Zulu OBD"))

        compose.onNodeWithText("Scan").performClick()
        // The Classic discovery also finds "Both ways", already seen by the BLE scan; merging by
        // address gives one entry labelled Classic/BLE.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, both))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        compose.onNodeWithText("00:00:00:00:00:03  ·  Classic/BLE").assertExists()
        compose.onNodeWithText("00:00:00:00:00:04  ·  BLE").assertExists()
        // Unpaired devices list below paired ones, and among them Beacon sorts above Both ways by
        // name.
        assertTrue(top("Zulu OBD") < top("Both ways") && top("Beacon OBD") < top("Both ways"))
        // Four entries: the two paired, Both ways once despite two finds, and Beacon.
        assertEquals(4, vm.scanner.devices.value.size)
    }

    /** Taps [device] on the Devices screen and waits for the Dashboard's live readings over [link]. */
    private fun connectsOver(device: BluetoothDevice, link: LinkKind) {
        compose.onNodeWithText(device.name).performClick()
        // Waits up to 20 s of real time for the first non-null speed, proving the link reached
        // live polling.
        compose.waitUntil(20_000) { vm.readings.value[Pids.SPEED.id]?.value != null }
        compose.onNodeWithText("km/h", substring = true).assertExists()
        assertEquals(link, (vm.connection.value as Connection.Live).link)
        assertEquals(device.address, vm.lastDeviceAddress)
        // Ends the link before the test returns.
        vm.disconnect()
    }

    /** A paired adapter of [type], served by the stand-in as [serve] says, and the app started. */
    private fun pairedAndServed(address: String, name: String, type: Int, serve: (BluetoothDevice) -> Unit): BluetoothDevice {
        val obd = device(address, name, type, paired = true)
        shadowOf(adapter).setBondedDevices(setOf(obd))
        serve(obd)
        launch()
        return obd
    }

    @Test fun connectsOverClassic() = connectsOver(
        pairedAndServed("00:00:00:00:00:11", "Classic OBD", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothElm327::serveClassic),
        LinkKind.CLASSIC,
    )

    @Test fun connectsOverBle() = connectsOver(
        pairedAndServed("00:00:00:00:00:12", "BLE OBD", BluetoothDevice.DEVICE_TYPE_LE, BluetoothElm327::serveBle),
        LinkKind.BLE,
    )

    @Test fun unknownKindTriesBleThenClassic() {
        // Unpaired and of unknown type, so it shows only after the broadcast below during Scan.
        val obd = device("00:00:00:00:00:13", "Dual OBD", BluetoothDevice.DEVICE_TYPE_UNKNOWN, paired = false)
        // Its BLE side drops the link as soon as it is up; its Classic side answers.
        shadowOf(obd).setGattConnectionInterceptor { shadowOf(it).run { notifyConnection(obd.address); notifyDisconnection(obd.address) } }
        BluetoothElm327.serveClassic(obd)
        launch()
        compose.onNodeWithText("Scan").performClick()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, obd))
        connectsOver(obd, LinkKind.CLASSIC)
        // The log line shows BLE was tried first and failed before Classic connected.
        assertTrue(vm.log.value.any { it.startsWith("Bluetooth LE failed: BLE disconnected") })
    }
}
