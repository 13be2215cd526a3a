/*
 * Link types for found entries; DeviceScanner assigns every value except WIFI.
 */
package com.obtevan.mycarobd.bt

enum class LinkKind { CLASSIC, BLE, UNKNOWN, WIFI }
