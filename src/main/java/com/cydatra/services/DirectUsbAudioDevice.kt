/*
 * Describes one USB audio device for display and derives its label and note from the stored
 * fields.
 */
package com.cydatra.services

import java.util.Locale

/** A USB device with its Audio Class interface details and permission state. */
data class DirectUsbAudioDevice(
    val id: Int,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val interfaceSummary: String,
    val hasAudioControl: Boolean,
    val hasAudioStreaming: Boolean,
    val hasPermission: Boolean,
) {
    /**
     * Ids print as four lowercase hex digits, e.g. vendor 4660 and product 10 give "name
     * (1234:000a)".
     */
    val label: String get() = "$name (${vendorId.hex()}:${productId.hex()})"
    val note: String
        get() = buildString {
            append(interfaceSummary)
            append(" • USB permission=")
            append(if (hasPermission) "granted" else "needed")
        }

    companion object {
        private fun Int.hex(): String = "%04x".format(Locale.US, this)
    }
}
