package com.obtevan.mycarobd.ui

import com.obtevan.mycarobd.Limits
import com.obtevan.mycarobd.Rotation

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
