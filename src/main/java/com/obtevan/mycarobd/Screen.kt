package com.obtevan.mycarobd

/** The app's screens. */
enum class Screen { DEVICES, PARAMETERS, SETTINGS, DASHBOARD }
