package com.obtevan.mycarobd

import com.obtevan.mycarobd.bt.LinkKind

/**
 * The state of the car link.
 *
 *  * [Idle]       — nothing is connected or in progress.
 *  * [Connecting] — actively transitioning; [step] is a short human-readable progress note.
 *  * [Live]       — the OBD link is established.
 *  * [Failed]     — the last connect attempt didn't work; [reason] explains why.
 */
sealed class Connection {

    /** Nothing is connected or in progress. */
    data object Idle : Connection()

    /**
     * A connect attempt is in progress.
     *
     * @param step short progress note.
     */
    data class Connecting(val step: String) : Connection()

    /**
     * The OBD link is established.
     *
     * @param deviceName human-readable adapter name.
     * @param link the transport carrying the link.
     * @param adapter the adapter's identity string.
     * @param protocol the OBD protocol in use.
     * @param waitingForCar true while the adapter is up but the car is not answering yet.
     */
    data class Live(
        val deviceName: String,
        val link: LinkKind,
        val adapter: String,
        val protocol: String,
        val waitingForCar: Boolean
    ) : Connection()

    /** The last connect attempt failed. */
    data class Failed(val reason: String) : Connection()
}
