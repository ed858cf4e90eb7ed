/*
 * Row content for a marquee control: an 18 dp icon, a 6 dp gap, then on/off text taken from the
 * message video flag of the room settings.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydatra.data.models.RoomSettings

internal class MarqueeLabel(
    private val roomSettings: RoomSettings,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Filled.TextFields, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // The text is chosen from the settings object captured when this label was built: true
        // gives "Marquee On" and false gives "Marquee Off".
        Text(if (roomSettings.messageVideo.enabled) "Marquee On" else "Marquee Off")
    }
}
