/*
 * Changes each setting through the Settings screen and checks the Limits held by the view model.
 * It also checks the Limits that a fresh view model loads, so every change must be saved as it is
 * made. The last test taps the two test buttons and checks the sounds they play.
 */
package com.obtevan.mycarobd.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtevan.mycarobd.BeepingAudioTrack
import com.obtevan.mycarobd.Beeps
import com.obtevan.mycarobd.Limits
import com.obtevan.mycarobd.ObdViewModel
import com.obtevan.mycarobd.Rotation
import com.obtevan.mycarobd.startApp
import com.obtevan.mycarobd.vm
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Settings screen: every setting saved at once and kept for the next start; the test beeps. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [BeepingAudioTrack::class])
class SettingsTest {
    @get:Rule val compose = startApp()

    /**
     * Finds a text field by its label and scrolls it into view first, since the form is longer
     * than the screen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun eachSettingIsSavedAtOnceAndKept() {
        compose.onNodeWithText("Settings").performClick()
        type("Maximum speed", "120")
        type("Minimum mileage", "15")
        // Clearing the field sets minMileage back to null.
        type("Minimum mileage", "")
        type("Engine size (litres)", "1.4")
        assertEquals(1.4, compose.vm.limits.value.engineLitres, 0.0)
        // Text that is not a number sets engineLitres to 1.0, as expected shows, and does not keep
        // the 1.4 typed before.
        type("Engine size (litres)", "abc")
        // The swatches scroll sideways inside the page: tapped through their click action.
        compose.onNodeWithContentDescription("Speed over limit: Blue").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Mileage within limit: White").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Speed over limit: Blue (chosen)").assertExists()
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick() // beeps off
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick() // HUD on
        tap("Portrait")

        // speedOk and mileageBad were not touched, so they keep their defaults.
        val expected = Limits(
            maxSpeed = 120.0, minMileage = null, beep = false, engineLitres = 1.0, hud = true,
            rotation = Rotation.PORTRAIT, speedOk = 0xFF00E5A0, speedBad = 0xFF448AFF,
            mileageOk = 0xFFFFFFFF, mileageBad = 0xFFFF5252,
        )
        assertEquals(expected, compose.vm.limits.value)
        // The next start reads them back.
        assertEquals(expected, ObdViewModel(compose.activity.application).limits.value)
    }

    @Test fun testButtonsPlayTheirAlerts() {
        val beeps = Beeps()
        compose.onNodeWithText("Settings").performClick()
        tap("Test speed chime")
        tap("Test mileage beep")
        // The two alerts are recorded in the order they were tapped, each with its own value.
        assertEquals(listOf(7276, 5511), beeps.played)
    }
}
