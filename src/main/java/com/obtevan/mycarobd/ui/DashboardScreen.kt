package com.obtevan.mycarobd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtevan.mycarobd.Beeper
import com.obtevan.mycarobd.Connection
import com.obtevan.mycarobd.Limits
import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.R
import com.obtevan.mycarobd.Rotation
import com.obtevan.mycarobd.obd.Pid
import com.obtevan.mycarobd.obd.Pids
import kotlinx.coroutines.delay

/** How long the buttons stay after the last tap. */
private const val BUTTONS_MS = 4000L

/**
 * The live readings chosen on the Parameters screen, in their order, with the limit colours, the
 * warning beeps and HUD mode. A tap shows the buttons for a few seconds.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardScreen(vm: ObdViewModel, onOpenParameters: () -> Unit, onOpenSettings: () -> Unit, onDisconnect: () -> Unit) {
    val selected by vm.selected.collectAsState()
    val readings by vm.readings.collectAsState()
    val limits by vm.limits.collectAsState()
    val connection by vm.connection.collectAsState()
    val pids = selected.mapNotNull { Pids.byId(it) }

    // Beeps every 3 s while the one reading shown is out of its limit.
    val alert = pids.singleOrNull()?.takeIf { limits.beep && outOfLimit(it, readings[it.id]?.value, limits) }
    LaunchedEffect(alert) {
        while (alert != null) {
            if (alert == Pids.SPEED) Beeper.speed() else Beeper.mileage()
            delay(3000)
        }
    }

    val buttonsAt = remember { mutableLongStateOf(0L) }
    var buttonsShown by remember { mutableStateOf(false) }
    LaunchedEffect(buttonsAt.longValue) {
        val left = buttonsAt.longValue + BUTTONS_MS - System.currentTimeMillis()
        buttonsShown = left > 0
        if (left > 0) { delay(left); buttonsShown = false }
    }

    val status = when (val c = connection) {
        is Connection.Connecting -> c.step
        is Connection.Live -> if (c.waitingForCar) "Connected, waiting for the car…" else null
        is Connection.Failed -> c.reason
        Connection.Idle -> "Not connected"
    }

    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectTapGestures(onTap = ButtonsAtTap(buttonsAt)) }) {
        Column(
            // HUD mode mirrors the numbers, to be read as a reflection in the windscreen.
            Modifier.fillMaxSize().padding(16.dp).graphicsLayer { if (limits.hud) scaleX = -1f },
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            status?.let { Text(it, color = Color(0xFFFFB74D), fontSize = 14.sp) }
            pids.forEach { pid -> ReadingRow(pid, readings[pid.id]?.value, limits, big = pids.size == 1, Modifier.weight(1f)) }
        }
        if (buttonsShown) {
            // Goes onto a second line where one can't hold every button whole.
            FlowRow(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xCC101418)).padding(8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                val centred = Modifier.align(Alignment.CenterVertically)
                TextButton(onClick = onOpenParameters, centred) {
                    Icon(painterResource(R.drawable.ic_tune), null, Modifier.padding(end = 8.dp), tint = Color.White)
                    Text("Parameters")
                }
                TextButton(onClick = onOpenSettings, centred) { Text("Settings") }
                TextButton(onClick = { vm.update(ToggleHud) }, centred) { Text(if (limits.hud) "HUD on" else "HUD off") }
                TextButton(onClick = { vm.update(CycleRotation) }, centred) { Text(limits.rotation.label) }
                TextButton(onClick = { vm.disconnect(); onDisconnect() }, centred) { Text("Disconnect") }
            }
        }
    }
}

/** One reading: its name, the value with the PID's decimals (a dash while there is none) and its unit. */
@Composable
private fun ReadingRow(pid: Pid, value: Double?, limits: Limits, big: Boolean, modifier: Modifier) {
    val base = when {
        pid == Pids.SPEED -> Color(if (outOfLimit(pid, value, limits)) limits.speedBad else limits.speedOk)
        pid.unit == "km/L" -> Color(if (outOfLimit(pid, value, limits)) limits.mileageBad else limits.mileageOk)
        else -> Color.White
    }
    // HUD mode draws the numbers brighter, to show through the windscreen.
    val colour = if (limits.hud) lerp(base, Color.White, 0.4f) else base
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(pid.name, color = Color.Gray, fontSize = if (big) 24.sp else 14.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                value?.let { "%.${pid.decimals}f".format(it) } ?: "-",
                color = colour,
                fontSize = if (big) 120.sp else 48.sp,
                fontWeight = if (limits.hud) FontWeight.Bold else FontWeight.Normal,
            )
            Text(" " + pid.unit, color = Color.Gray, fontSize = if (big) 28.sp else 16.sp)
        }
    }
}

/** True while [value] breaks its limit: speed above the maximum, a km/L mileage below the minimum. An empty limit is never broken. */
private fun outOfLimit(pid: Pid, value: Double?, limits: Limits): Boolean = value != null && when {
    pid == Pids.SPEED -> limits.maxSpeed?.let { value > it } == true
    pid.unit == "km/L" -> limits.minMileage?.let { value < it } == true
    else -> false
}

/** Records the time of the last tap. */
private class ButtonsAtTap(private val buttonsAt: MutableLongState) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Stores wall-clock milliseconds, so elapsed checks must also use currentTimeMillis; the
        // tap position is ignored.
        buttonsAt.longValue = System.currentTimeMillis()
    }
}

/** Cycle the rotation override AUTO → LANDSCAPE → PORTRAIT → AUTO. */
private object CycleRotation : (Limits) -> Limits {
    override fun invoke(limits: Limits): Limits {
        // Any rotation other than AUTO or LANDSCAPE, including PORTRAIT, wraps back to AUTO.
        val next = when (limits.rotation) {
            Rotation.AUTO -> Rotation.LANDSCAPE
            Rotation.LANDSCAPE -> Rotation.PORTRAIT
            else -> Rotation.AUTO
        }
        return limits.copy(rotation = next)
    }
}

private object ToggleHud : (Limits) -> Limits {
    /**
     * Returns a copy with only hud flipped; the given Limits is not changed.
     */
    override fun invoke(limits: Limits): Limits = limits.copy(hud = !limits.hud)
}
