/*
 * Hosts the app's single activity: it applies a dark theme, keeps the window orientation in step
 * with the view model's limits, and switches between four screens. Screen choice lives in saveable
 * state inside App, so it survives recreation. Every screen gets the same activity-scoped
 * ObdViewModel and reports navigation back through callbacks that only rewrite that state.
 */
package com.obtevan.mycarobd

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.obtevan.mycarobd.ui.DashboardScreen
import com.obtevan.mycarobd.ui.DevicesScreen
import com.obtevan.mycarobd.ui.ParametersScreen
import com.obtevan.mycarobd.ui.SettingsScreen

/**
 * One fixed dark palette for the whole app: a green accent on black, with a near-black surface for
 * cards.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF00E5A0),
    onPrimary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF101418),
    onSurface = Color.White
)

class MainActivity : ComponentActivity() {
    // Scoped to the activity, so the instance outlives recreation on rotation, and the collector
    // below reattaches to the same flow.
    private val vm: ObdViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rotation setting overrides the device's own while it is not AUTO.
        lifecycleScope.launch { vm.limits.collect { requestedOrientation = it.rotation.orientation } }
        // The collector is launched first and runs in lifecycleScope, which cancels it when the
        // activity is destroyed.
        setContent { MaterialTheme(colorScheme = DarkScheme) { App(vm) } }
    }
}

@Composable
fun App(vm: ObdViewModel) {
    // Navigazione semplice: schermata corrente + dove tornare dai detail (Parametri/Impostazioni).
    var screen by rememberSaveable { mutableStateOf(Screen.DEVICES) }
    // Records which screen opened Parameters or Settings so back returns there; for example
    // Dashboard → Settings → back lands on Dashboard.
    var cameFrom by rememberSaveable { mutableStateOf(Screen.DEVICES) }

    // Sfondo nero a tutto schermo sotto ogni schermata.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        when (screen) {
            // No BackHandler here, so system back leaves the app as usual.
            Screen.DEVICES -> DevicesScreen(
                vm = vm,
                onConnected = { screen = Screen.DASHBOARD },
                onParameters = { cameFrom = Screen.DEVICES; screen = Screen.PARAMETERS },
                onSettings = { cameFrom = Screen.DEVICES; screen = Screen.SETTINGS }
            )
            Screen.PARAMETERS -> {
                // Registered only while this branch is composed, so it never intercepts back on
                // other screens.
                BackHandler { screen = cameFrom }
                // The first callback always goes to Dashboard, whatever cameFrom holds.
                ParametersScreen(vm, { screen = Screen.DASHBOARD }, { screen = cameFrom })
            }
            Screen.SETTINGS -> {
                BackHandler { screen = cameFrom }
                SettingsScreen(vm, onBack = { screen = cameFrom })
            }
            Screen.DASHBOARD -> {
                // Back behaves like onDisconnect: both only set the screen to the device list.
                BackHandler { screen = Screen.DEVICES }
                DashboardScreen(
                    vm = vm,
                    onOpenParameters = { cameFrom = Screen.DASHBOARD; screen = Screen.PARAMETERS },
                    onOpenSettings = { cameFrom = Screen.DASHBOARD; screen = Screen.SETTINGS },
                    onDisconnect = { screen = Screen.DEVICES }
                )
            }
        }
    }
}
