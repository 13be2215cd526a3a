package com.obtevan.mycarobd.bt

import android.bluetooth.BluetoothDevice

/** A single entry in the merged device picker list. */
data class FoundDevice(
    val name: String,
    val address: String,
    val kind: LinkKind,
    val paired: Boolean,
    val device: BluetoothDevice
)
