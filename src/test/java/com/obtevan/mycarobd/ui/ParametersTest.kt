/*
 * Works the Parameters screen through taps. It checks the selection kept in the view model, the
 * order the dashboard then shows, where back leads, and the notes on what the connected car
 * supports. Those notes appear only after the demo adapter has reported its supported pids.
 */
package com.obtevan.mycarobd.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtevan.mycarobd.startApp
import com.obtevan.mycarobd.vm
import com.obtevan.mycarobd.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Parameters screen: what the dashboard shows, in which order, and what this car reports. */
@RunWith(AndroidJUnit4::class)
class ParametersTest {
    @get:Rule val compose = startApp()

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Waits for pending UI work, then presses back on the UI thread through the activity's
     * dispatcher.
     */
    private fun back() {
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    }

    @Test fun tickOrderAndDoneOpenTheDashboard() {
        compose.onNodeWithText("Parameters").performClick()
        // Ticking Battery appends ATRV after the default 0C, 0D, 05, KMPL, and unticking Coolant
        // drops 05.
        compose.onNodeWithText("Battery").performClick()
        compose.onNodeWithText("Coolant").performClick()
        assertEquals(listOf("0C", "0D", "KMPL", "ATRV"), compose.vm.selected.value)
        // Speed up to the top; the last ticked one can't go further down.
        compose.onAllNodesWithContentDescription("Move up")[1].performClick()
        compose.onAllNodesWithContentDescription("Move down")[3].assertIsNotEnabled()
        compose.onAllNodesWithContentDescription("Move down")[2].performClick()
        assertEquals(listOf("0D", "0C", "ATRV", "KMPL"), compose.vm.selected.value)
        compose.onNodeWithText("Done").performClick()
        // Done opens the dashboard with its rows in the new order.
        assertTrue(top("Speed") < top("RPM") && top("RPM") < top("Battery") && top("Battery") < top("Mileage"))
        // Opened from the dashboard, back returns there; opened from Devices, back returns to Devices.
        compose.onRoot().performClick()
        compose.onNodeWithText("Parameters").performClick()
        // The first back returns to the dashboard. The second leaves it for Devices, which is also
        // where the Back icon leads when Parameters was opened from there.
        back()
        compose.onNodeWithText("Battery").assertExists()
        compose.onNodeWithText("Done").assertDoesNotExist()
        back()
        compose.onNodeWithText("Parameters").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Demo adapter").assertExists()
    }

    @Test fun notesWhatThisCarReports() {
        compose.onNodeWithText("Parameters").performClick()
        // Before any connection there is no supported list, so no note is shown.
        compose.onNodeWithText("✓ marks what this car reports", substring = true).assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Demo adapter").performClick()
        // Waits for the demo adapter's supported pids before reopening the screen.
        compose.waitUntil(20_000) { compose.vm.supportedPids.value.isNotEmpty() }
        compose.waitForText("rpm", substring = true)
        compose.onRoot().performClick()
        compose.onNodeWithText("Parameters").performClick()
        compose.onNodeWithText("✓ marks what this car reports", substring = true).assertExists()
        compose.onNodeWithText("rpm  ·  ✓ reported by car").assertExists()
        compose.onNodeWithText("km/L  ·  live fuel economy, like the car's trip computer  ·  " +
            "✓ estimated from intake pressure and engine size (petrol)").assertExists()
        compose.onNodeWithText("V  ·  ✓ from the adapter").assertExists()
        // Fuel rate lies below the visible rows, so the list is scrolled to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Fuel rate"))
        compose.onNodeWithText("L/h  ·  not reported by this car").assertExists()
    }
}
