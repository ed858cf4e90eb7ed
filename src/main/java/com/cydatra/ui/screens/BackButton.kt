/*
 * Wraps a back callback in a composable object that draws an icon button with a back arrow and a
 * circular TV focus ring, and calls onBack on click.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.cydatra.ui.components.tvFocusRing

internal class BackButton(
  private val onBack: () -> Unit
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    IconButton(onClick = onBack, modifier = Modifier.tvFocusRing(CircleShape)) {
      // AutoMirrored flips the arrow in right-to-left layouts, and the description labels the
      // button for accessibility services.
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
  }
}
