package com.obtevan.mycarobd.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Offset

/** Records the time of the last tap. */
private class ButtonsAtTap(private val buttonsAt: MutableLongState) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Stores wall-clock milliseconds, so elapsed checks must also use currentTimeMillis; the
        // tap position is ignored.
        buttonsAt.longValue = System.currentTimeMillis()
    }
}
