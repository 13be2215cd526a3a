/*
 * Opens a Bluetooth Classic serial link to one device and exposes it as an ObdTransport. connect
 * must run before write: it stores the socket and streams and starts a background reader that
 * pushes each chunk read into incoming. write sends bytes through the stored output stream. close
 * stops the reader, closes the socket and closes the channel so consumers see the end of data.
 */
package com.obtevan.mycarobd.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import com.obtevan.mycarobd.obd.ObdTransport

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Talks to a BLUETOOTH CLASSIC (SPP) OBD-II dongle.
 * Streams raw bytes over RFCOMM into [incoming].
 */
@SuppressLint("MissingPermission")
class ClassicTransport(private val device: BluetoothDevice) : ObdTransport {

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * Unbounded, so the reader's send never suspends waiting for a slow consumer.
     */
    override val incoming = Channel<ByteArray>(Channel.UNLIMITED)

    /**
     * Runs the reader on the IO dispatcher because InputStream.read blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reader: Job? = null

    override suspend fun connect() = withContext(Dispatchers.IO) {
        // An active device scan slows Bluetooth connection setup, so it is stopped before
        // connecting.
        BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        // Connect via the SPP service record first.
        val sp = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).apply { connect() }
        } catch (primary: IOException) {
            // Fall back to RFCOMM channel 1 through the hidden createRfcommSocket method.
            try {
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                (m.invoke(device, 1) as BluetoothSocket).apply { connect() }
            } catch (fallback: Exception) {
                throw IOException("Could not open serial link to ${device.name ?: device.address}: ${primary.message}")
            }
        }
        socket = sp
        input = sp.inputStream
        output = sp.outputStream

        reader = scope.launch {
            val buf = ByteArray(1024)
            try {
                while (true) {
                    val n = sp.inputStream.read(buf)
                    if (n < 0) break
                    // The buffer is reused on every read, so only the first n bytes are copied;
                    // sending buf itself would let the next read overwrite data still queued.
                    incoming.send(buf.copyOf(n))
                }
            } catch (e: IOException) {
                // stream closed
            } finally {
                // Runs on end of stream, read error or cancellation, so iteration over incoming
                // always ends.
                incoming.close()
            }
        }
    }

    override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        // Calling write before connect fails here, since output is still null.
        val os = output ?: throw IOException("Not connected")
        os.write(bytes)
        os.flush()
    }

    override fun close() {
        reader?.cancel()
        try { socket?.close() } catch (e: IOException) {}
        incoming.close()
    }

    companion object {
        // Standard Bluetooth SPP UUID.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
