package com.obtevan.mycarobd

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.min
import kotlin.math.sin

/**
 * Short warning beeps, synthesized in code (no audio asset to ship or lose).
 */
object Beeper {

    private const val RATE = 22050
    /**
     * Bound to the main looper, so the delayed release is posted correctly even when play is
     * called from a thread without a looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Rising two-note "ding" — the speed alert. */
    private val speedSamples: ShortArray by lazy {
        // Synthesized on first use only. 0.12 s + 0.03 s + 0.18 s at 22050 Hz gives 2646 + 661 +
        // 3969 = 7276 samples.
        tone(660.0, 0.12) + silence(0.03) + tone(880.0, 0.18)
    }

    /** A short two-beep warning — the mileage alert. */
    private val mileageSamples: ShortArray by lazy {
        tone(1400.0, 0.09) + silence(0.07) + tone(1400.0, 0.09)
    }

    /** Play the speed alert. */
    fun speed() = play(speedSamples)

    /** Play the mileage alert. */
    fun mileage() = play(mileageSamples)

    private fun play(samples: ShortArray) {
        try {
            val track =
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.size * 2)
                    .build()

            // A MODE_STATIC track must be filled before play() is called.
            track.write(samples, 0, samples.size)
            track.play()

            // Clean up once the beep has finished.
            val ms = (samples.size * 1000L / RATE) + 200
            // Waits for the clip length plus 200 ms of margin before releasing. For the speed
            // alert that is 7276 * 1000 / 22050 = 329 ms, plus 200, so 529 ms.
            handler.postDelayed({ try { track.release() } catch (_: Exception) {} }, ms)
        } catch (e: Exception) {
            Log.w("Beeper", "Could not play the warning beep", e)
        }
    }

    /** A sine tone that fades in and out. */
    private fun tone(hz: Double, seconds: Double): ShortArray {
        val n = (RATE * seconds).toInt()
        // 22050 * 0.015 = 330 samples at each end. The envelope rises linearly to 1 and then falls
        // to 0 at the last sample.
        val fade = (RATE * 0.015).toInt() // ~15 ms fade in/out to avoid clicks
        val out = ShortArray(n)
        for (i in 0 until n) {
            val env = min(
                1.0,
                min(i.toDouble() / fade, (n - 1 - i).toDouble() / fade),
            )
            val sample = sin(2.0 * Math.PI * hz * i / RATE) * env * 0.35
            // The 0.35 gain caps the peak near 11468, so the conversion to Short can never
            // overflow.
            out[i] = (sample * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    private fun silence(seconds: Double): ShortArray = ShortArray((RATE * seconds).toInt())
}
