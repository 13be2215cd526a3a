/*
 * Drives the dashboard through the real UI, from the Devices screen to the demo adapter, and
 * checks its row order, limit colours, alert beeps and tap-shown buttons against the view model's
 * state. Most tests let readings arrive live and then disconnect, so the numbers on screen stop
 * changing and can be found by their exact text. shown() rebuilds that text from the view model,
 * so it must format a reading the same way the screen does.
 */
package com.obtevan.mycarobd.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtevan.mycarobd.BeepingAudioTrack
import com.obtevan.mycarobd.Beeps
import com.obtevan.mycarobd.Connection
import com.obtevan.mycarobd.startApp
import com.obtevan.mycarobd.Rotation
import com.obtevan.mycarobd.obd.Pids
import com.obtevan.mycarobd.textColour
import com.obtevan.mycarobd.textLayout
import com.obtevan.mycarobd.vm
import com.obtevan.mycarobd.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The dashboard, reached as a user does: Devices screen → Demo adapter. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [BeepingAudioTrack::class])
class DashboardTest {
    @get:Rule val compose = startApp()

    /**
     * Formats the current reading to its pid's number of decimals, giving the exact text the
     * dashboard draws for it. The !! fails if the pid is unknown or the id is missing from
     * readings.
     */
    private fun shown(id: String) = "%.${Pids.byId(id)!!.decimals}f".format(compose.vm.readings.value[id]!!.value)
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Connects to the demo adapter, waits for [ids] to have values, then stops the link so they hold still. */
    private fun liveThenHold(vararg ids: String) {
        compose.onNodeWithText("Demo adapter").performClick()
        // Waits up to 15 s because the demo adapter fills readings in over time. Disconnecting
        // afterwards freezes them.
        compose.waitUntil(15_000) { ids.all { compose.vm.readings.value[it]?.value != null } }
        compose.vm.disconnect()
        compose.waitForIdle()
    }

    @Test fun showsTheSelectedReadingsLiveInTheirOrder() {
        compose.onNodeWithText("Demo adapter").performClick()
        compose.waitForText("rpm", substring = true)
        // The default selection is drawn top to bottom in its order: RPM, Speed, Coolant, Mileage.
        assertTrue(top("RPM") < top("Speed") && top("Speed") < top("Coolant") && top("Coolant") < top("Mileage"))
        // Waits for the derived mileage as well before moving Speed above RPM.
        compose.waitUntil(15_000) { compose.vm.readings.value[Pids.MILEAGE.id]?.value != null }
        compose.vm.move(Pids.SPEED, up = true)
        compose.waitForIdle()
        assertTrue(top("Speed") < top("RPM"))

        compose.vm.disconnect()
        compose.waitForIdle()
        // After the disconnect, each selected reading still shows its last value, and the screen
        // says it is not connected.
        for (id in compose.vm.selected.value) assertTrue(compose.onAllNodesWithText(shown(id)).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Not connected").assertExists()
    }

    @Test fun speedAndMileageTakeTheLimitColours() {
        val speed = Pids.SPEED.id
        val mileage = Pids.MILEAGE.id
        compose.vm.toggle(Pids.COOLANT) // its value could read the same as the mileage's
        liveThenHold(speed, mileage)
        val v = compose.vm.readings.value
        fun colourOf(id: String) = compose.onNodeWithText(shown(id)).textColour()
        // With no limits set, speed takes the default ok green and mileage takes the ok colour
        // just set. RPM has no limit colours and stays white.
        compose.vm.update { it.copy(maxSpeed = null, minMileage = null, mileageOk = 0xFF448AFF, mileageBad = 0xFFFFB74D) }
        compose.waitForIdle()
        assertEquals(Color(0xFF00E5A0), colourOf(speed))
        assertEquals(Color(0xFF448AFF), colourOf(mileage))
        assertEquals(Color.White, colourOf(Pids.RPM.id))
        // One below the speed and one above the mileage puts both out of limit. The reverse step
        // further down brings both back within it.
        compose.vm.update { it.copy(maxSpeed = v[speed]!!.value!! - 1, minMileage = v[mileage]!!.value!! + 1) }
        compose.waitForIdle()
        assertEquals(Color(0xFFFF5252), colourOf(speed))
        assertEquals(Color(0xFFFFB74D), colourOf(mileage))
        compose.vm.update { it.copy(maxSpeed = v[speed]!!.value!! + 1, minMileage = v[mileage]!!.value!! - 1) }
        compose.waitForIdle()
        assertEquals(Color(0xFF00E5A0), colourOf(speed))
        assertEquals(Color(0xFF448AFF), colourOf(mileage))
    }

    @Test fun beepsEveryThreeSecondsOnlyWithOneReadingOutOfLimit() {
        val beeps = Beeps()
        // A maximum speed of -1 puts any speed over the limit.
        compose.vm.update { it.copy(maxSpeed = -1.0, beep = true) }
        liveThenHold(Pids.SPEED.id)
        compose.mainClock.advanceTimeBy(7000)
        assertEquals(0, beeps.count) // four readings shown
        // With speed the only reading left, the chime plays at once and then every 3 s, which
        // gives three plays in 6.5 s.
        for (id in listOf(Pids.RPM, Pids.COOLANT, Pids.MILEAGE)) compose.vm.toggle(id)
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(6500)
        assertEquals(List(3) { 7276 }, beeps.played) // the speed chime at once, after 3 s and after 6 s
        // Turning beeps off stops further plays, and so does clearing the limit while beeps are
        // on.
        compose.vm.update { it.copy(beep = false) }
        compose.mainClock.advanceTimeBy(7000)
        assertEquals(3, beeps.count)
        compose.vm.update { it.copy(beep = true, maxSpeed = null) }
        compose.mainClock.advanceTimeBy(7000)
        assertEquals(3, beeps.count)
    }

    /** On a small portrait phone, with words measured for real, each button shows whole, its word on one line. */
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun tapShowsTheButtonsForAFewSeconds() {
        // Leaves only Speed selected.
        for (id in listOf(Pids.RPM, Pids.COOLANT, Pids.MILEAGE)) compose.vm.toggle(id)
        liveThenHold(Pids.SPEED.id)
        compose.onNodeWithText("Settings").assertDoesNotExist()
        // A tap anywhere shows the control buttons, which are hidden before it.
        compose.onRoot().performClick()
        val screen = compose.onRoot().fetchSemanticsNode().boundsInRoot
        for (word in listOf("Parameters", "Settings", "HUD off", "Automatic", "Disconnect")) {
            val button = compose.onNodeWithText(word)
            val b = button.fetchSemanticsNode().boundsInRoot
            // Each button must lie wholly inside the 360 × 640 dp screen and keep its word on one
            // line.
            assertTrue(word, b.width > 0 && b.left >= screen.left && b.right <= screen.right && b.top >= screen.top && b.bottom <= screen.bottom)
            assertEquals(word, 1, button.textLayout().lineCount)
        }
        compose.onNodeWithText("HUD off").performClick()
        assertTrue(compose.vm.limits.value.hud)
        // Brighter: the speed's green is drawn nearer to white.
        val hudColour = compose.onNodeWithText(shown(Pids.SPEED.id)).textColour()
        assertTrue(hudColour.red > 0.3f && hudColour.green > 0.9f && hudColour.blue > 0.7f)
        // The rotation button's label shows the current setting, and each tap moves it on:
        // Automatic, Landscape, Portrait, then Automatic again.
        compose.onNodeWithText("Automatic").performClick()
        assertEquals(Rotation.LANDSCAPE, compose.vm.limits.value.rotation)
        compose.onNodeWithText("Landscape").performClick()
        compose.onNodeWithText("Portrait").performClick()
        assertEquals(Rotation.AUTO, compose.vm.limits.value.rotation)
        // After 5 s with no tap, the buttons hide again.
        compose.mainClock.advanceTimeBy(5000)
        compose.onNodeWithText("Settings").assertDoesNotExist()

        compose.onRoot().performClick()
        // Parameters and then Done come back to the dashboard. Disconnect then leaves for the
        // Devices screen with the connection idle.
        compose.onNodeWithText("Parameters").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.onRoot().performClick()
        compose.onNodeWithText("Disconnect").performClick()
        compose.onNodeWithText("Demo adapter").assertExists()
        assertEquals(Connection.Idle, compose.vm.connection.value)
    }
}

