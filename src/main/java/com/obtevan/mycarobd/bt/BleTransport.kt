/*
 * Carries OBD traffic over a Bluetooth Low Energy link to a serial-style adapter. connect() opens
 * GATT and then waits on the ready deferred. The callback completes it after this chain:
 * connection, MTU request, service discovery, picking a write/notify pair and enabling
 * notifications. write() splits data into chunks of at most mtu bytes and waits on writeDone after
 * each one. Received values are copied into the incoming channel. The callback object fills in
 * mtu, writeChar, ready and writeDone, which the suspend methods then read.
 */
package com.obtevan.mycarobd.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.obtevan.mycarobd.obd.ObdTransport
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * ObdTransport over Bluetooth Low Energy, using a serial-over-GATT pair: one
 * writable characteristic for TX and one notifying characteristic for RX inside
 * the same service. Known UUID sets are tried first:
 *   • FFE0 / FFE1
 *   • FFF0 / FFF2 / FFF1
 *   • Nordic UART  6E400001-B5A3-F393-E0A9-E50E24DCCA9E (tx 0002 / rx 0003)
 *   • E7810A71-73AE-499D-8C15-FAA9AEF0C3F2 / BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F
 *   • 18F0 / 2AF1 / 2AF0
 * If none match, it falls back to auto-discovering "a writable char in one
 * service + a notifying char in the same service".
 */
class BleTransport(
    private val context: Context,
    private val device: BluetoothDevice
) : ObdTransport {

    /**
     * Unlimited capacity means trySend from the callbacks never fails for lack of room; it only
     * fails once the channel is closed by close() or a disconnect.
     */
    override val incoming = Channel<ByteArray>(Channel.UNLIMITED)

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Payload bytes per write chunk, used until onMtuChanged replaces it.
     */
    private var mtu = 20

    /**
     * Completed by onDescriptorWrite, or by onServicesDiscovered when there is no CCCD. Failed on
     * disconnect or when no pair is found.
     */
    private var ready = CompletableDeferred<Unit>()
    /**
     * Replaced before each chunk, so the write callback completes the deferred for the chunk in
     * flight.
     */
    private var writeDone = CompletableDeferred<Unit>()

    @SuppressLint("MissingPermission")
    override suspend fun connect() {
        // A fresh deferred per call, so a second connect() does not see the previous result.
        ready = CompletableDeferred()
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // On timeout the link is closed and an IOException is thrown. If ready was failed instead,
        // await() rethrows that exception.
        withTimeoutOrNull(15_000) { ready.await() }
            ?: run { close(); throw IOException("BLE connection timed out") }
    }

    @SuppressLint("MissingPermission")
    override suspend fun write(bytes: ByteArray) {
        val g = gatt ?: throw IOException("Not connected")
        val c = writeChar ?: throw IOException("Not connected")
        // Write-without-response is used whenever the characteristic allows it; otherwise a write
        // with response is used.
        val writeType = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // chunk to MTU
        var offset = 0
        while (offset < bytes.size) {
            // With mtu 20 and 45 bytes, the chunks are [0,20), [20,40) and [40,45).
            val end = minOf(bytes.size, offset + mtu)
            val chunk = bytes.copyOfRange(offset, end)
            writeDone = CompletableDeferred()
            // API 33+ returns a status code; older APIs return a boolean from the deprecated call
            // below.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, chunk, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    // Older APIs take the data and write type from fields on the shared
                    // characteristic object.
                    c.value = chunk
                    c.writeType = writeType
                    g.writeCharacteristic(c)
                }
            }
            if (!ok) throw IOException("BLE write failed")
            // If no write callback arrives within 2 s, the result is ignored and the loop moves on
            // to the next chunk.
            withTimeoutOrNull(2000) { writeDone.await() }
            offset = end
        }
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        // Errors from the GATT stack are swallowed so that the fields are still reset and the
        // channel is still closed.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        incoming.close()
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // ask for a bigger MTU; discovery continues in onMtuChanged
                    if (!g.requestMtu(185)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // After setup has finished, a disconnect only closes incoming, because ready
                    // is already complete.
                    if (!ready.isCompleted) ready.completeExceptionally(IOException("BLE disconnected (status $status)"))
                    incoming.close()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // The 3-byte ATT header is subtracted, so 185 gives 182 payload bytes; the result is
            // never below 20. The status is not checked.
            mtu = (newMtu - 3).coerceAtLeast(20)
            g.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // No pair means connect() fails with this message instead of waiting for the timeout.
            val pair = findUartPair(g)
            if (pair == null) {
                ready.completeExceptionally(IOException("No serial (UART) service found on this BLE device"))
                return
            }
            val (w, notifyChar) = pair
            writeChar = w
            g.setCharacteristicNotification(notifyChar, true)
            val cccd = notifyChar.getDescriptor(CCCD)
            if (cccd != null) {
                // Notification is preferred; indication is used only when the characteristic lacks
                // the notify flag.
                val value = if (notifyChar.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, value)
                } else {
                    @Suppress("DEPRECATION") run { cccd.value = value; g.writeDescriptor(cccd) }
                }
            } else {
                // With no CCCD to write, no onDescriptorWrite will follow, so setup finishes here.
                ready.complete(Unit)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Any descriptor write completes setup, whatever its status.
            if (!ready.isCompleted) ready.complete(Unit)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            writeDone.complete(Unit)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On API 33+ the three-argument overload delivers the data, so this one is skipped to
            // avoid sending each packet twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                c.value?.let { incoming.trySend(it.copyOf()) }
            }
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // Copied so the channel holds its own array, separate from the one passed to the
            // callback.
            incoming.trySend(value.copyOf())
        }
    }

    /** Returns (writeChar, notifyChar) */
    private fun findUartPair(g: BluetoothGatt): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
        // The entries are tried in list order, and the first service that holds both UUIDs wins.
        for ((svc, w, n) in KNOWN) {
            val s = g.getService(svc) ?: continue
            val wc = s.getCharacteristic(w) ?: continue
            val nc = s.getCharacteristic(n) ?: continue
            return wc to nc
        }
        // auto-discover: a writable char + a notifying char sharing a service
        for (s in g.services) {
            // The first writable and first notifying characteristics in a service are chosen, and
            // these may be the same characteristic.
            val wc = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            } ?: continue
            val nc = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            } ?: continue
            return wc to nc
        }
        return null
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private fun u(s: String) = UUID.fromString(s)
        /**
         * Each Triple is (service, write, notify). In the first and fourth entries, one
         * characteristic serves both directions.
         */
        private val KNOWN = listOf(
            Triple(u("0000ffe0-0000-1000-8000-00805f9b34fb"), u("0000ffe1-0000-1000-8000-00805f9b34fb"), u("0000ffe1-0000-1000-8000-00805f9b34fb")),
            Triple(u("0000fff0-0000-1000-8000-00805f9b34fb"), u("0000fff2-0000-1000-8000-00805f9b34fb"), u("0000fff1-0000-1000-8000-00805f9b34fb")),
            Triple(u("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), u("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), u("6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
            Triple(u("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")),
            Triple(u("000018f0-0000-1000-8000-00805f9b34fb"), u("00002af1-0000-1000-8000-00805f9b34fb"), u("00002af0-0000-1000-8000-00805f9b34fb"))
        )
    }
}
