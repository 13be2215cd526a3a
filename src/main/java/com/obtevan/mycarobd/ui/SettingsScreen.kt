/*
 * Builds the Compose settings page that edits the shared limits held by the view model, plays test
 * beeps and exports the problem log. The screen reads the current limits as Compose state, so the
 * switches, radio buttons and colour rings redraw whenever the store changes. The three number
 * fields instead show local drafts and push every keystroke through one save routine. Colour,
 * beep, HUD and rotation controls each copy a single field in the store, while the save routine
 * rewrites all three parsed numbers at once. Two private helpers lay out section titles and swatch
 * rows, and a Double extension formats stored numbers for the drafts.
 */
package com.obtevan.mycarobd.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtevan.mycarobd.Beeper
import com.obtevan.mycarobd.CrashGuard
import com.obtevan.mycarobd.Limits
import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.Rotation

/**
 * The settings screen: limits, the alert colours, beeps, display, a car size for the mileage
 * estimate and the problem log. Edits the one [ObdViewModel.limits] store, so the change takes
 * effect the moment it is made.
 *
 * It keeps each text field's draft in its own local state and writes all of them to
 * [ObdViewModel.limits] on every change; a limit that doesn't parse is stored as no limit, an
 * engine size that doesn't parse or isn't positive as 1.0.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: ObdViewModel, onBack: () -> Unit) {
    // Collected as Compose state, so every new value from the store recomposes the screen and the
    // switches, radio buttons and swatch rings follow it. The number fields don't follow it, since
    // they show their drafts.
    val limits by vm.limits.collectAsState()

    // A draft per number field, seeded once from the stored value.
    var maxSpeedText by remember { mutableStateOf(limits.maxSpeed?.trim() ?: "") }
    // Drafts hold raw text, so typing "1.0" on the way to "1.05" stays on screen. The stored 1.0
    // would read back as "1" if the field showed the store instead.
    var minMileageText by remember { mutableStateOf(limits.minMileage?.trim() ?: "") }
    // The engine size is never null in the store, so it is formatted directly: 1.0 seeds "1" and
    // 1.2 seeds "1.2".
    var engineText by remember { mutableStateOf(limits.engineLitres.trim()) }

    // Read here during composition because the click handler that saves the log and shows the
    // toast runs outside it.
    val context = LocalContext.current

    // Re-parses all three drafts on each call, so an edit to one field also re-saves the other
    // two. Typing "0" or "-2" as the engine size stores 1.0 while the field keeps showing what was
    // typed.
    fun saveFields() {
        vm.update {
            it.copy(
                maxSpeed = maxSpeedText.trim().toDoubleOrNull(),
                minMileage = minMileageText.trim().toDoubleOrNull(),
                engineLitres = engineText.trim().toDoubleOrNull()?.takeIf { c -> c > 0 } ?: 1.0,
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←", fontSize = 22.sp) } },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            Section("Limits")
            Text(
                "Leave a field empty for no limit.",
                color = Color.Gray,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The draft is assigned before saveFields runs because saveFields reads the drafts; in
            // the other order the store would lag one keystroke behind.
            OutlinedTextField(
                value = maxSpeedText,
                onValueChange = {
                    maxSpeedText = it
                    saveFields()
                },
                label = { Text("Maximum speed") },
                placeholder = { Text("e.g. 100") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = minMileageText,
                onValueChange = {
                    minMileageText = it
                    saveFields()
                },
                label = { Text("Minimum mileage") },
                placeholder = { Text("e.g. 12") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Section("Colours")
            Text(
                "The colour of the speed and mileage numbers within and outside their limits.",
                color = Color.Gray,
                fontSize = 13.sp,
            )
            // Each row's callback copies only its own colour into the store, leaving the limits
            // and the other colours as they were.
            ColourRow("Speed within limit", limits.speedOk) { vm.update { s -> s.copy(speedOk = it) } }
            ColourRow("Speed over limit", limits.speedBad) { vm.update { s -> s.copy(speedBad = it) } }
            ColourRow("Mileage within limit", limits.mileageOk) { vm.update { s -> s.copy(mileageOk = it) } }
            ColourRow("Mileage under limit", limits.mileageBad) { vm.update { s -> s.copy(mileageBad = it) } }

            Section("Warning beeps")
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Beep every 3 seconds while out of limit", fontSize = 15.sp)
                    Text(
                        "Speed: a short rising two-note chime. Mileage: two quick high beeps. " +
                            "Only when the dashboard shows a single parameter.",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Shows the stored flag rather than a local value, so it flips once the store
                // emits the change.
                Switch(
                    checked = limits.beep,
                    onCheckedChange = { on -> vm.update { it.copy(beep = on) } },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row {
                // Plays the sounds directly, whatever the beep switch is set to, so they can be
                // heard before turning it on.
                OutlinedButton(onClick = { Beeper.speed() }) { Text("Test speed chime") }
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onClick = { Beeper.mileage() }) { Text("Test mileage beep") }
            }

            Section("Display")
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("HUD mode", fontSize = 15.sp)
                    Text(
                        "Mirrors the numbers and makes them brighter, so the phone can lie on the " +
                            "dashboard and be read as a reflection in the windscreen. Also on the " +
                            "dashboard's HUD button.",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Switch(
                    checked = limits.hud,
                    onCheckedChange = { on -> vm.update { it.copy(hud = on) } },
                )
            }
            Spacer(Modifier.height(12.dp))
            Text("Screen rotation (overrides the device's own setting)", fontSize = 15.sp)
            // One radio row per Rotation entry, and only the entry equal to the stored rotation is
            // marked. The row and its button set the same value, so a tap anywhere on the row
            // selects it.
            Rotation.entries.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().clickable { vm.update { it.copy(rotation = r) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = limits.rotation == r,
                        onClick = { vm.update { it.copy(rotation = r) } },
                    )
                    Text(r.label, fontSize = 14.sp)
                }
            }

            Section("Car")
            Text(
                "Used for the mileage estimate when the car reports neither fuel rate nor air " +
                    "flow (the Celerio X's K10B engine has a pressure sensor instead): 1.0 for " +
                    "the Celerio X.",
                color = Color.Gray,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Uses the Decimal keyboard type, for sizes such as 1.2. Like the limit fields, it
            // saves on every keystroke.
            OutlinedTextField(
                value = engineText,
                onValueChange = {
                    engineText = it
                    saveFields()
                },
                label = { Text("Engine size (litres)") },
                placeholder = { Text("Celerio X 1.0 → 1.0") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Section("Problems")
            Text(
                "Crashes and connection errors are kept on this device and can be saved as a text file.",
                color = Color.Gray,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // saveToDownloads gets the captured context. When it returns a value, that value is
            // named in a long toast; on null nothing is shown.
            OutlinedButton(onClick = {
                CrashGuard.saveToDownloads(context)?.let {
                    Toast.makeText(context, "Saved $it to Downloads", Toast.LENGTH_LONG).show()
                }
            }) { Text("Save problem log") }
        }
    }
}

/** A section title. */
@Composable
private fun Section(title: String) {
    // Emits two children straight into the caller's Column; the 24dp gap keeps sections apart
    // without the caller adding its own spacer.
    Spacer(Modifier.height(24.dp))
    Text(title, color = Accent, fontSize = 15.sp)
}

/** A row of swatches for one alert colour. The selected one gets a bright ring. */
@Composable
private fun ColourRow(label: String, selected: Long, onPick: (Long) -> Unit) {
    // Like Section, it emits a spacer, a label and a row into the caller's Column rather than
    // wrapping them.
    Spacer(Modifier.height(10.dp))
    Text(label, fontSize = 14.sp)
    // The swatches scroll sideways, so a palette wider than the screen stays reachable.
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(top = 4.dp),
    ) {
        Limits.PALETTE.forEach { (name, value) ->
            val isSelected = value == selected
            // Modifier order shapes the swatch: the ring is drawn on the full 40dp box, and the
            // 5dp padding then insets the fill to a 30dp circle with a gap inside the ring. The
            // click area is that inner 30dp region.
            Box(
                Modifier
                    .padding(end = 10.dp)
                    .size(40.dp)
                    .border(
                        width = if (isSelected) 3.dp else 1.dp,
                        color = if (isSelected) Color.White else Color.DarkGray,
                        shape = CircleShape,
                    )
                    .padding(5.dp)
                    .background(Color(value), CircleShape)
                    .clickable { onPick(value) }
                    .semantics {
                        // Screen readers hear, for the picked swatch, the row label, a colon, the
                        // palette name and "(chosen)". For other swatches the if-expression adds
                        // nothing.
                        contentDescription = label + ": " + name + if (isSelected) " (chosen)" else ""
                    },
            )
        }
    }
}

/**
 * Drops a zero fraction. 100.0 gives "100" because 100.0 equals its Long value converted back;
 * 12.5 truncates to 12, fails that test and keeps "12.5".
 */
private fun Double.trim(): String = if (this == toLong().toDouble()) "${toLong()}" else "$this"

/**
 * The accent colour used for every section title.
 */
private val Accent = Color(0xFF00E5A0)
