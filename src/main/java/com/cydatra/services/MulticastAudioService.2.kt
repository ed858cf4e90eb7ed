package com.cydatra.services

import android.media.AudioDeviceInfo

/**
 * Matches on device type or on lowercased product-name substrings; a null product name matches by
 * type only.
 */
private fun AudioDeviceInfo.isUsbInput(): Boolean {
    val name = productName?.toString()?.lowercase().orEmpty()
    return type == AudioDeviceInfo.TYPE_USB_DEVICE ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        "usb" in name ||
        "emeet" in name ||
        "lifecam" in name ||
        "microsoft" in name
}

// Prefers 48 kHz, then 16 kHz, then 44.1 kHz; otherwise the first rate the device reports.
private fun AudioDeviceInfo?.chooseInputSampleRate(): Int? {
    // A null device yields no rates, so the result is null.
    val rates = this?.sampleRates.orEmpty().toList()
    return when {
        rates.isEmpty() -> null
        48000 in rates -> 48000
        16000 in rates -> 16000
        44100 in rates -> 44100
        else -> rates.first()
    }
}

private fun AudioDeviceInfo.isBluetoothOutput(): Boolean =
    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_BLE_SPEAKER
