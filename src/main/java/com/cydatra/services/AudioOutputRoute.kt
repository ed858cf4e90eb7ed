package com.cydatra.services

/** Where sound comes out, with a display label. */
enum class AudioOutputRoute(val label: String) {
    SPEAKER("Speaker"),
    /**
     * Labels are display text, not constant names; EARPIECE shows as "Ear".
     */
    EARPIECE("Ear"),
    BLUETOOTH("Bluetooth"),
}
