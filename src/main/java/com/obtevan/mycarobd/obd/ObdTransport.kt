package com.obtevan.mycarobd.obd

import java.io.IOException
import kotlinx.coroutines.channels.Channel

/**
 * A byte pipe to the adapter. Keeping it as a transport means the whole stack above
 * the link can also be driven by DemoTransport with no hardware at all.
 */
interface ObdTransport {
    /** Opens the connection. Throws IOException on failure. */
    suspend fun connect()

    /** Writes raw bytes to the adapter. */
    @Throws(IOException::class)
    suspend fun write(bytes: ByteArray)

    /** Bytes arriving from the adapter. Closes when the link dies. */
    val incoming: Channel<ByteArray>

    /**
     * The implementations here also close incoming, so a reader waiting on it finishes.
     */
    fun close()
}
