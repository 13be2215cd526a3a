package com.obtevan.mycarobd

/** One reading: its value (null when the car gave none) and when it was taken, in ms. */
data class Reading(val value: Double?, val time: Long)
