/*
 * Carries adapter bytes over a TCP socket: connect() opens the socket, keeps its output stream for
 * write(), and starts a background reader that copies each chunk it reads into the incoming
 * channel. Callers must connect before writing, and close() tears everything down.
 */
package com.obtevan.mycarobd.bt

import com.obtevan.mycarobd.obd.ObdTransport
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Wi‑Fi adapter transport: the same AT/ELM327 byte stream, carried over a TCP socket
 * instead of Bluetooth. connect() only succeeds once something is actually listening
 * at the given host and port.
 */
class TcpTransport(
    private val host: String,
    private val port: Int,
) : ObdTransport {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private var reader: Job? = null

    /**
     * Unlimited capacity means the reader's send never suspends, so reads keep pace with the
     * socket.
     */
    override val incoming = Channel<ByteArray>(capacity = Channel.UNLIMITED)

    override suspend fun connect() = withContext(Dispatchers.IO) {
        val sock = Socket()
        try {
            sock.connect(InetSocketAddress(host, port), 5_000)
        } catch (e: IOException) {
            throw IOException("No OBD adapter answering at $host:$port (${e.message})")
        }
        // Disables Nagle batching so short commands leave at once.
        sock.tcpNoDelay = true
        socket = sock
        output = sock.getOutputStream()
        reader = scope.launch {
            val buf = ByteArray(1024)
            try {
                val input = sock.getInputStream()
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // The buffer is reused on the next read, so only a copy of the first n bytes
                    // is sent.
                    incoming.send(buf.copyOf(n))
                }
            } catch (_: IOException) {
                // socket closed
            } finally {
                // Closing the channel on end-of-stream or error tells consumers the link died.
                incoming.close()
            }
        }
    }

    override suspend fun write(bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            // Output is null until connect() succeeds.
            val out = output ?: throw IOException("Not connected")
            out.write(bytes)
            out.flush()
        }
    }

    override fun close() {
        // Cancelling does not interrupt a blocking read; closing the socket makes the read throw
        // and the reader exit.
        reader?.cancel()
        try { socket?.close() } catch (_: IOException) {}
        incoming.close()
    }
}
