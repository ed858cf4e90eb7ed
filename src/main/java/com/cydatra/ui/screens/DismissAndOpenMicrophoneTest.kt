/*
 * Runs the dismiss callback, then the microphone-test callback, as one handler.
 */
package com.cydatra.ui.screens

internal class DismissAndOpenMicrophoneTest(
    private val onDismiss: () -> Unit,
    private val onOpenMicrophoneTest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenMicrophoneTest()
    }
}
