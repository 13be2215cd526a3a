/*
 * Runs Classic discovery and a BLE scan side by side and merges every result into one device list
 * held in a StateFlow and keyed by address. startScan first seeds the list with bonded devices
 * through loadPaired, registers the broadcast receiver once, then starts both scans. Each result
 * goes through add, which merges the name, kind and paired flag into the list. Two completion
 * flags drive the scanning flow through updateScanning: startScan clears them, and the
 * discovery-finished broadcast, the 12-second timer or stopScan sets them again. release stops
 * both scans and unregisters the receiver.
 */
package com.obtevan.mycarobd.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-stop discovery: Classic discovery + BLE scan, deduplicated by MAC address,
 * plus the bonded (already paired) devices — all merged into a single observable
 * list so the user sees one clean "what's around me" view.
 */
@SuppressLint("MissingPermission")
class DeviceScanner(private val context: Context) {

    /**
     * Null on hardware without Bluetooth; startScan then returns early and the stop paths do
     * nothing.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val hasBluetooth: Boolean get() = adapter != null
    val bluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    private val _devices = MutableStateFlow<List<FoundDevice>>(emptyList())
    val devices: StateFlow<List<FoundDevice>> = _devices

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both flags start true, so scanning reads false until startScan clears them; each scan sets
     * its own flag when it ends.
     */
    private var classicDone = true
    private var leDone = true

    /** Bonded devices — show immediately, no scanning needed. */
    fun loadPaired() {
        val bonded = adapter?.bondedDevices ?: emptySet()
        val paired = bonded.map { toFound(it, kindOf(it), paired = true) }
        // Scan results whose address is also bonded are dropped here, so a bonded device never
        // appears twice.
        val rest = _devices.value.filterNot { f -> paired.any { it.address == f.address } }
        // Paired entries sort first, then by name; for example, a bonded "OBDII" comes before an
        // unpaired "Adapter".
        _devices.value = (paired + rest).sortedWith(compareByDescending<FoundDevice> { it.paired }.thenBy { it.name })
    }

    private val classicReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    add(d, kindOf(d))
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    classicDone = true; updateScanning()
                }
            }
        }
    }

    private val leCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            add(result.device, LinkKind.BLE, result.scanRecord?.deviceName)
        }
    }

    fun startScan() {
        val a = adapter ?: return
        // A call while either scan is still running is ignored, so neither the scans nor the timer
        // are started twice.
        if (_scanning.value) return
        loadPaired()
        // Clearing both flags first makes scanning true at once; the update at the end publishes
        // any flag that a failed start set back.
        classicDone = false; leDone = false; updateScanning()

        if (!receiverRegistered) {
            val f = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // Registered once and kept until release; it is exported so the system's discovery
            // broadcasts can reach it.
            ContextCompat.registerReceiver(context, classicReceiver, f, ContextCompat.RECEIVER_EXPORTED)
            receiverRegistered = true
        }
        val started = a.startDiscovery()           // needs BLUETOOTH_SCAN on 12+
        // If discovery refuses to start, Classic counts as finished, so scanning can still turn
        // false when BLE ends.
        if (!started) classicDone = true

        val le = a.bluetoothLeScanner
        if (le != null) {
            le.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback)
            handler.removeCallbacks(stopLeScan)
            // Any earlier pending stop is removed first, so the BLE scan runs a full 12 seconds
            // from this start.
            handler.postDelayed(stopLeScan, 12_000)
        } else leDone = true
        updateScanning()
    }

    private val stopLeScan = Runnable {
        // Stop errors are swallowed, so the flag is still set and scanning can end.
        try { adapter?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        leDone = true; updateScanning()
    }

    fun stopScan() {
        handler.removeCallbacks(stopLeScan)
        try { adapter?.cancelDiscovery() } catch (_: Exception) {}
        try { adapter?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        classicDone = true; leDone = true; updateScanning()
    }

    fun release() {
        stopScan()
        if (receiverRegistered) {
            context.unregisterReceiver(classicReceiver)
            receiverRegistered = false
        }
    }

    private fun updateScanning() { _scanning.value = !classicDone || !leDone }

    private var receiverRegistered = false

    private fun add(d: BluetoothDevice, kind: LinkKind, advertisedName: String? = null) {
        val current = _devices.value
        val existing = current.find { it.address == d.address }
        // Name resolution order: system cache → fresh advertisement → previous scan
        // result, skipping placeholder "Unknown…" names.
        val name = listOfNotNull(d.name, advertisedName, existing?.name)
            .firstOrNull { !it.startsWith("Unknown") }
        // If the same MAC shows up as both Classic and BLE, treat it as one device
        // of unknown kind.
        val mergedKind = when {
            existing == null -> kind
            // Once an entry is UNKNOWN it stays UNKNOWN, because every later report's kind differs
            // from it.
            existing.kind != kind -> LinkKind.UNKNOWN
            else -> kind
        }
        // An existing entry keeps its paired flag; only a new entry reads the bond state.
        val updated = toFound(d, mergedKind, paired = existing?.paired ?: (d.bondState == BluetoothDevice.BOND_BONDED), nameOverride = name)
        // New addresses are appended in arrival order and known ones are replaced in place; the
        // list is not re-sorted here.
        _devices.value = if (existing == null) current + updated
        else current.map { if (it.address == d.address) updated else it }
    }

    /**
     * Without a usable name, the address fills in; add later skips that placeholder because it
     * starts with "Unknown".
     */
    private fun toFound(d: BluetoothDevice, kind: LinkKind, paired: Boolean, nameOverride: String? = null) = FoundDevice(
        name = nameOverride ?: d.name ?: "Unknown (${d.address})",
        address = d.address, kind = kind, paired = paired, device = d
    )

    companion object {
        // Dual-mode and unknown platform device types both map to UNKNOWN.
        fun kindOf(d: BluetoothDevice): LinkKind = when (d.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> LinkKind.CLASSIC
            BluetoothDevice.DEVICE_TYPE_LE -> LinkKind.BLE
            else -> LinkKind.UNKNOWN
        }

        // Android 12 and newer need the scan and connect permissions; older releases need fine
        // location instead.
        fun requiredPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
