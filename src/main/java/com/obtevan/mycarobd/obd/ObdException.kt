package com.obtevan.mycarobd.obd

/** Anything that prevented a clean ELM327 exchange. */
class ObdException(message: String) : Exception(message)
