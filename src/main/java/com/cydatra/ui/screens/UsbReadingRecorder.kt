package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState
import com.cydatra.services.DirectUsbAudioDevice
import com.cydatra.services.DirectUsbAudioReading

// Stores the latest reading for the device, keyed by its id.
internal fun recordUsbReading(
    device: DirectUsbAudioDevice,
    state: MutableState<Map<Int, DirectUsbAudioReading>>,
    reading: DirectUsbAudioReading,
) {
    // Assigns a new map so the state change is observed; replaces this id's earlier reading.
    state.value = state.value + (device.id to reading)
}
