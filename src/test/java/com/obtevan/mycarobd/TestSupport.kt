package com.obtevan.mycarobd

import android.media.AudioTrack
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * AndroidX keeps the first Application's view-model factory in a static, which a real process
 * never outlives; each test's start of the app forgets it.
 */
fun forgetFirstApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Starts the app as Android does: App, then MainActivity. */
fun startApp(): AndroidComposeTestRule<*, MainActivity> {
    forgetFirstApplication()
    return createAndroidComposeRule<MainActivity>()
}

/** The view model that MainActivity shows. */
val AndroidComposeTestRule<*, MainActivity>.vm: ObdViewModel
    get() = ViewModelProvider(activity)[ObdViewModel::class.java]

/** Waits (in real time, the link runs on its own threads) until [text] is on screen. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Polls [done] in real time, running the main looper between polls. */
fun waitFor(ms: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** How a Text node's words are laid out. */
fun SemanticsNodeInteraction.textLayout(): TextLayoutResult {
    val results = mutableListOf<TextLayoutResult>()
    fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
    return results.first()
}

/** The colour a Text node is drawn in. */
fun SemanticsNodeInteraction.textColour(): Color = textLayout().layoutInput.style.color

/**
 * Robolectric's AudioTrack takes no 16-bit samples; this hands them on as bytes, so that
 * ShadowAudioTrack.addAudioDataListener sees each beep the app plays.
 */
@Implements(AudioTrack::class)
class BeepingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(data, offset, size)
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
    }
}

/** The beeps played, each as its length in samples: 7276 for the speed chime, 5511 for the mileage beep. */
class Beeps : ShadowAudioTrack.OnAudioDataWrittenListener {
    val played = mutableListOf<Int>()
    val count get() = played.size
    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: android.media.AudioFormat) { played += data.size / 2 }
    init { ShadowAudioTrack.addAudioDataListener(this) }
}
