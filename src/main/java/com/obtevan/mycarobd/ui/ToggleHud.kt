package com.obtevan.mycarobd.ui

import com.obtevan.mycarobd.Limits

private object ToggleHud : (Limits) -> Limits {
    /**
     * Returns a copy with only hud flipped; the given Limits is not changed.
     */
    override fun invoke(limits: Limits): Limits = limits.copy(hud = !limits.hud)
}
