/*
 * Supplies the inner content of a USB audio card button: a play icon, a small gap and a label
 * chosen from the device's permission flag.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydatra.services.DirectUsbAudioDevice

internal class DirectUsbAudioCardButtonContent(
  private val device: DirectUsbAudioDevice
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(row: RowScope) {
    // The icon has no content description because the text beside it already labels the button.
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // True gives the plain test label and false gives the label that starts with allowing access,
    // read when this content is composed.
    Text(if (device.hasPermission) "Test Direct USB Mic" else "Allow & Test USB Mic")
  }
}
