/*
 * Renders the adapter picker and passes user choices to the view model. The scanner and view-model
 * flows are collected at the top of DevicesScreen, and the LazyColumn is rebuilt from them: status
 * cards for the current connection first, then a Bluetooth section picked by a priority chain (no
 * hardware, missing permission, Bluetooth off, device list), then the demo and Wi-Fi options. A
 * permission grant, a return from the enable-Bluetooth screen and a one-second poll of the adapter
 * state can each call loadPaired, so the list refreshes after any of them. A change into
 * Connection.Live calls onConnected once.
 */
package com.obtevan.mycarobd.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.obtevan.mycarobd.Connection
import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.R
import com.obtevan.mycarobd.bt.DeviceScanner
import com.obtevan.mycarobd.bt.FoundDevice
import com.obtevan.mycarobd.bt.LinkKind
import kotlinx.coroutines.delay

/**
 * Amber marks the connecting card, Red marks failures and missing Bluetooth, and Green marks
 * section titles and the connected line.
 */
private val Amber = Color(0xFFFFB74D)
private val Green = Color(0xFF00E5A0)
private val Red = Color(0xFFFF5252)

/**
 * The device picker: asks for the Bluetooth permissions on open, loads the paired
 * adapters and moves on once a connection goes live.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(vm: ObdViewModel, onConnected: () -> Unit, onParameters: () -> Unit, onSettings: () -> Unit) {
    val context = LocalContext.current
    val devices by vm.scanner.devices.collectAsState()
    val scanning by vm.scanner.scanning.collectAsState()
    val connection by vm.connection.collectAsState()
    val log by vm.log.collectAsState()
    val hasBluetooth = vm.scanner.hasBluetooth
    // Seeded from a live permission check, so an app that already holds the permissions skips the
    // prompt; it is Compose state, so the effects keyed on it restart when it flips.
    var granted by remember { mutableStateOf(DeviceScanner.requiredPermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) }
    // Counts as granted only if every entry in the result map is true, and loads the paired list
    // straight away on success.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted = it.values.all { ok -> ok }; if (granted) vm.scanner.loadPaired() }
    // The activity result code is ignored; the list is reloaded whenever permission is held, and
    // the one-second poll also catches Bluetooth turning on.
    val enableBtLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { if (granted) vm.scanner.loadPaired() }
    // Runs on first composition and again whenever granted changes. A denial leaves granted false,
    // so the key does not change and the request is not launched again in a loop. Nothing runs
    // when the device has no Bluetooth.
    LaunchedEffect(granted) { if (hasBluetooth) if (!granted) permissionLauncher.launch(DeviceScanner.requiredPermissions()) else vm.scanner.loadPaired() }
    // poll bluetooth state so turning it on in system settings shows up here
    var btOn by remember { mutableStateOf(vm.scanner.bluetoothEnabled) }
    // Loops once a second while the screen is shown and restarts when granted changes. It reloads
    // the list only on an off-to-on change while permission is held, not on every tick.
    LaunchedEffect(granted) { while (true) { val on = vm.scanner.bluetoothEnabled; if (on != btOn) { btOn = on; if (on && granted) vm.scanner.loadPaired() }; delay(1000) } }
    // Seeded from the current connection, so opening this screen while already live does not
    // navigate away at once.
    var wasLive by remember { mutableStateOf(connection is Connection.Live) }
    var advanced by remember { mutableStateOf(false) }
    // Runs on each new connection value and calls onConnected only on a non-live to live step; for
    // example, Connecting then Live fires it, but Live then Live does not.
    LaunchedEffect(connection) { val live = connection is Connection.Live; if (live && !wasLive) onConnected(); wasLive = live }
    Scaffold(topBar = {
        TopAppBar(title = {}, actions = {
            TextButton(onClick = onParameters) { Text("Parameters") }
            TextButton(onClick = onSettings) { Text("Settings") }
        })
    }) { padding ->
        val connecting = connection is Connection.Connecting
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A local copy is needed because a property delegated through collectAsState cannot be
            // smart-cast to Live or Failed.
            val current = connection
            if (current is Connection.Live) {
                item { ConnectedCard(current, onDashboard = onConnected, onDisconnect = { vm.disconnect() }) }
            }
            if (connecting) {
                // Only the connecting card can be cancelled; cancelling goes through the same
                // vm.disconnect as the Disconnect button.
                item { StatusCard("Connecting…", Amber, log, onCancel = { vm.disconnect() }) }
            }
            if (current is Connection.Failed) {
                item { StatusCard("Could not connect: ${current.reason}", Red, log, null) }
            }
            // Checked in order, so only the first missing prerequisite is shown; the device list
            // and Scan button appear only once hardware, permission and an enabled adapter are all
            // present.
            if (!hasBluetooth) {
                item { StatusCard("This device has no Bluetooth.", Red, emptyList(), null) }
            } else if (!granted) {
                item { Button(onClick = { permissionLauncher.launch(DeviceScanner.requiredPermissions()) }) { Text("Grant Bluetooth permission") } }
            } else if (!btOn) {
                item { Button(onClick = { enableBtLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }) { Text("Turn on Bluetooth") } }
            } else {
                item { SectionTitle("Bluetooth adapters") }
                // A device row is highlighted when its address equals the view model's last-used
                // address.
                items(devices) { d ->
                    DeviceRow(d, highlighted = d.address == vm.lastDeviceAddress, connecting = connecting, onClick = { vm.connect(d) })
                }
                // Scan is disabled while a scan or a connection is running; the label switches to
                // show the scan in progress.
                item { Button(onClick = { vm.scanner.startScan() }, enabled = !scanning && !connecting) { Text(if (scanning) "Scanning…" else "Scan") } }
            }
            // The toggle shows or hides the Wi-Fi section below; it is kept in remember, so it
            // does not survive leaving the screen.
            item { TextButton(onClick = { advanced = !advanced }) { Text(if (advanced) "Hide Wi-Fi" else "Wi-Fi adapter") } }
            item { TextButton(onClick = { vm.connectDemo() }, enabled = !connecting) { Text("Demo adapter") } }
            if (advanced) {
                item { SectionTitle("Wi-Fi") }
                item { WifiCard(vm, connecting) }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) { Text(text, modifier = Modifier.padding(top = 4.dp), color = Green, fontSize = 15.sp) }

@Composable
private fun WifiCard(vm: ObdViewModel, connecting: Boolean) {
    // Taken from vm.wifiAddress once, when the card first appears. Edits stay local until Connect
    // hands them to connectWifi.
    var address by remember { mutableStateOf(vm.wifiAddress) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Wi-Fi ELM327 adapters usually answer at 192.168.0.10:35000 once this device has joined the adapter's Wi-Fi.", color = Color.Gray, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(address, { address = it }, Modifier.weight(1f), label = { Text("Address") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true)
                Spacer(Modifier.width(12.dp))
                // Blank input cannot be submitted, and neither button works during a connection
                // attempt.
                Button(onClick = { vm.connectWifi(address) }, enabled = !connecting && address.isNotBlank()) { Text("Connect") }
            }
        }
    }
}

@Composable
private fun ConnectedCard(c: Connection.Live, onDashboard: () -> Unit, onDisconnect: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The waitingForCar flag tells the user that the adapter link is up but the car has
            // not answered yet.
            Text(if (c.waitingForCar) "Connected to ${c.deviceName}, waiting for the car" else "Connected to ${c.deviceName}", color = Green, fontSize = 16.sp)
            // The protocol part is added only when the protocol string is non-empty, so an adapter
            // with no protocol yet shows just its own text.
            Text(c.adapter + if (c.protocol.isNotEmpty()) "  ·  protocol ${c.protocol}" else "", color = Color.Gray, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row {
                Button(onDashboard) { Text("Dashboard") }
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onDisconnect) { Text("Disconnect") }
            }
        }
    }
}

@Composable
private fun StatusCard(text: String, color: Color, log: List<String>, onCancel: (() -> Unit)?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(text, color = color, fontSize = 16.sp)
            // the last few log lines as progress
            log.takeLast(4).forEach { Text(it, color = Color.Gray, fontSize = 12.sp) }
            // Only the connecting card passes a handler; the failure and no-Bluetooth cards pass
            // null and show no button.
            if (onCancel != null) { Spacer(Modifier.height(6.dp)); OutlinedButton(onCancel) { Text("Cancel") } }
        }
    }
}

/**
 * A found device: icon, name, address and link details, and a Connect button.
 * The whole card is also clickable.
 */
@Composable
private fun DeviceRow(d: FoundDevice, highlighted: Boolean, connecting: Boolean, onClick: () -> Unit) {
    // The card and its Connect button share the same handler, and both are disabled while any
    // connection attempt is running, so a second connect cannot start.
    Card(modifier = Modifier.fillMaxWidth().clickable(enabled = !connecting, onClick = onClick)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_bluetooth), null, tint = if (highlighted) MaterialTheme.colorScheme.primary else Color.Gray)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(d.name, fontSize = 18.sp)
                // Any LinkKind other than CLASSIC or BLE is shown as "Classic/BLE".
                val kind = when (d.kind) { LinkKind.CLASSIC -> "Classic"; LinkKind.BLE -> "BLE"; else -> "Classic/BLE" }
                // Optional tags are added in a fixed order; a paired BLE device that was last used
                // shows its address, then BLE, then paired, then last used.
                Text("${d.address}  ·  $kind${if (d.paired) "  ·  paired" else ""}${if (highlighted) "  ·  last used" else ""}", color = Color.Gray, fontSize = 12.sp)
            }
            OutlinedButton(onClick = onClick, enabled = !connecting) { Text("Connect") }
        }
    }
}
