/*
 * Stand-in for an ELM327 adapter at the far end of Robolectric's Bluetooth shadows, the phone's
 * radio on this machine: on the RFCOMM socket the app opens (Bluetooth Classic, SPP) or on the
 * GATT link it opens (BLE, one FFE0/FFE1 serial characteristic for both ways). Elm327Adapter
 * gives the answers.
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.obtevan.mycarobd.bt.BleTransport
import com.obtevan.mycarobd.bt.ClassicTransport
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

object BluetoothElm327 {
    /** Answers on the RFCOMM socket that the app gets, on a thread of its own. */
    fun serveClassic(device: BluetoothDevice) {
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(ClassicTransport.SPP_UUID))
        thread(isDaemon = true, name = "elm327-classic") {
            Elm327Adapter().serve(socket.outputStreamSink, socket.inputStreamFeeder)
        }
    }

    /** Answers on every GATT link that the app opens to [device]. */
    fun serveBle(device: BluetoothDevice) {
        shadowOf(device).setGattConnectionInterceptor { GattLink(it) }
    }

    private val SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    private val SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

    /** The adapter's side of one GATT link: it hands the app's callbacks on, answering each write. */
    private class GattLink(gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val elm = Elm327Adapter()
        private val shadow = shadowOf(gatt)
        private val app = shadow.gattCallback
        private val serial = BluetoothGattCharacteristic(
            SERIAL,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply { addDescriptor(BluetoothGattDescriptor(BleTransport.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }

        init {
            shadow.addDiscoverableService(
                BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(serial) }
            )
            shadow.allowCharacteristicNotification(serial)
            shadow.gattCallback = this
            shadow.notifyConnection(gatt.device.address)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val reply = elm.receive(shadow.latestWrittenBytes)
            app.onCharacteristicWrite(g, c, status)
            if (reply.isNotEmpty()) app.onCharacteristicChanged(g, serial, reply)
        }
    }
}
