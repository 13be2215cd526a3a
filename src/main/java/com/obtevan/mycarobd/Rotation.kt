package com.obtevan.mycarobd

import android.content.pm.ActivityInfo

/** The screen rotation setting and the activity orientation it requests. */
enum class Rotation(val label: String, val orientation: Int) {
    AUTO("Automatic", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    LANDSCAPE("Landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
    PORTRAIT("Portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
}
