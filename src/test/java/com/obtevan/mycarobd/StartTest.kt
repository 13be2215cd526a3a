/*
 * Starts the app with startApp and checks what the first screen shows and that each Rotation
 * setting reaches the activity. Each rotation is set through vm.update, and waitForIdle lets the
 * activity apply it before requestedOrientation is read.
 */
package com.obtevan.mycarobd

import android.content.pm.ActivityInfo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: Android creates App, then MainActivity, which opens on the Devices screen. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = startApp()

    @Test fun opensOnTheDevicesScreen() {
        assertTrue(compose.activity.application is App)
        compose.onNodeWithText("Wi-Fi adapter").assertIsDisplayed()
        compose.onNodeWithText("Demo adapter").assertIsDisplayed()
        // The Wi-Fi card is drawn in 0xFF00E5A0, the value of the "Green" swatch in
        // Limits.PALETTE.
        assertEquals(Color(0xFF00E5A0), compose.onNodeWithText("Wi-Fi adapter").textColour())
        // What the first screen holds, for the README's start command.
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }

    @Test fun rotationSettingHoldsItsOrientation() {
        val expected = mapOf(
            Rotation.LANDSCAPE to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            Rotation.PORTRAIT to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            Rotation.AUTO to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        )
        // mapOf keeps insertion order, so the loop sets LANDSCAPE, PORTRAIT and then AUTO, each
        // different from the one before.
        for ((rotation, orientation) in expected) {
            // update takes a Limits-to-Limits function, as with ToggleHud and CycleRotation on the
            // Dashboard.
            compose.vm.update { it.copy(rotation = rotation) }
            compose.waitForIdle()
            assertEquals(orientation, compose.activity.requestedOrientation)
        }
    }
}
