/*
 * Renders a list where the user ticks which OBD parameters the dashboard shows and reorders the
 * ticked ones. ParametersScreen collects the view model's selected ids and supported PID set,
 * builds a display order, asks detail for each row's unit and availability note, and passes
 * everything to PidRow. Taps and arrow clicks go back to vm.toggle and vm.move, and the updated
 * flows recompose the list. Availability notes appear only once the supported set is non-empty.
 */
package com.obtevan.mycarobd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.obd.Pid
import com.obtevan.mycarobd.obd.Pids

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParametersScreen(vm: ObdViewModel, onDone: () -> Unit, onBack: () -> Unit) {
    val selected by vm.selected.collectAsState()
    val supported by vm.supportedPids.collectAsState()
    // Selected ids come first in their stored order, so a selected row's list index matches its
    // dashboard position; ids that Pids.byId cannot resolve are dropped. For example, selected [b,
    // a] gives b, a, then every other pid of Pids.ALL in its own order.
    val ordered = selected.mapNotNull { Pids.byId(it) } + Pids.ALL.filter { it.id !in selected }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Parameters") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Back")
                    }
                },
                actions = {
                    TextButton(onClick = onDone) { Text("Done") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The ✓ hint is added only when the supported set is non-empty, the same condition
            // detail uses before adding any availability note.
            Text(
                "Tick what to show. Use the arrows to set the order on the dashboard." +
                    if (supported.isNotEmpty()) " ✓ marks what this car reports." else "",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.Gray, fontSize = 13.sp,
            )
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by id lets Compose keep each row's identity when a move reorders the
                // list. The index from ordered is compared with selected.size in PidRow, so the
                // arrows stop at the ends of the selected block.
                items(ordered, key = { it.id }) { pid ->
                    PidRow(pid, pid.id in selected, ordered.indexOf(pid), selected.size,
                        detail(pid, supported),
                        onToggle = { vm.toggle(pid) },
                        onMove = { up -> vm.move(pid, up) })
                }
            }
        }
    }
}

/** Unit plus a note about where the value comes from. [warn] = it won't show a real value here. */
private fun detail(pid: Pid, supported: Set<Int>): Pair<String, Boolean> {
    // Parts are joined with "  ·  ". For example, unit "km/h", an empty note and a supported
    // pidByte give "km/h  ·  ✓ reported by car" with warn false.
    val parts = mutableListOf(pid.unit)
    if (pid.note.isNotEmpty()) parts.add(pid.note)
    var warn = false
    // An empty set means nothing is known about the car yet, so only the unit and note are shown
    // and warn stays false.
    if (supported.isNotEmpty()) {
        when {
            pid.isDerived -> {
                val hasFuelRate = Pids.FUEL_RATE.pidByte in supported
                val mafOk = Pids.MAF.pidByte in supported
                val mapPlusRpm = Pids.MAP.pidByte in supported && Pids.RPM.pidByte in supported
                val speedOk = Pids.SPEED.pidByte in supported
                // A derived value needs speed plus one fuel source. Sources are checked in order:
                // fuel rate, then air flow, then intake pressure, which only counts together with
                // RPM. For example, speed and MAF without fuel rate gives the air-flow note.
                if (speedOk && (hasFuelRate || mafOk || mapPlusRpm)) {
                    parts.add(when {
                        hasFuelRate -> "✓ from the car's fuel rate"
                        mafOk -> "✓ estimated from air flow (petrol)"
                        else -> "✓ estimated from intake pressure and engine size (petrol)"
                    })
                } else {
                    warn = true; parts.add("not possible on this car")
                }
            }
            // A pid with no pidByte is not checked against the car's supported set, so it is
            // always marked available.
            pid.pidByte == null -> parts.add("✓ from the adapter")
            pid.pidByte in supported -> parts.add("✓ reported by car")
            else -> { warn = true; parts.add("not reported by this car") }
        }
    }
    return parts.joinToString("  ·  ") to warn
}

@Composable
private fun PidRow(
    pid: Pid, checked: Boolean, index: Int, count: Int,
    detail: Pair<String, Boolean>, onToggle: () -> Unit, onMove: (Boolean) -> Unit,
) {
    // The whole card toggles, and the checkbox calls the same onToggle, so both paths change the
    // selection the same way.
    Card(Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = { onToggle() })
            Column(Modifier.weight(1f)) {
                Text(pid.name, fontSize = 18.sp)
                Text(detail.first,
                    color = if (detail.second) Color(0xFFFF8A65) else Color.Gray,
                    fontSize = 12.sp)
            }
            // Only ticked rows get arrows. Up is disabled at index 0, and down is disabled at the
            // last selected position (count - 1). Unticked rows get a 96 dp spacer where the
            // arrows would be.
            if (checked) {
                IconButton(onClick = { onMove(true) }, enabled = index > 0) {
                    Icon(Icons.Default.KeyboardArrowUp, "Move up")
                }
                IconButton(onClick = { onMove(false) }, enabled = index < count - 1) {
                    Icon(Icons.Default.KeyboardArrowDown, "Move down")
                }
            } else Spacer(Modifier.width(96.dp))
        }
    }
}
