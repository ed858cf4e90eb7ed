/*
 * Renders one message line inside a clipped box, either as a single unwrapped line or as up to two
 * wrapped lines. The text is shifted sideways by localX through LocalXOffset. After each layout,
 * TextWidthRecorder writes the measured text width into textWidthPx, so whoever holds that state
 * sees the width of what is displayed.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cydatra.data.models.RoomMessageSetting

internal class MessageInSceneContent(
    private val message: RoomMessageSetting,
    private val repeatedText: String,
    private val text: String,
    private val localX: Float,
    private val textWidthPx: MutableState<Int>,
){
    @Composable
    operator fun invoke(){
        // clipToBounds stops the shifted text from drawing outside the box when localX moves it
        // past either edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .clipToBounds(),
            contentAlignment = Alignment.CenterStart
        ) {
            // With scroll set, the code uses repeatedText on one unwrapped line; otherwise it
            // shows text wrapped to at most two lines.
            val displayText = if (message.scroll) repeatedText else text
            // The offset comes before padding, so the padding moves with the text. The remember
            // keys rebuild the offset lambda only when localX changes, and the recorder only when
            // the state object changes.
            Text(
                text = displayText,
                modifier = Modifier
                    .offset(remember(localX) { LocalXOffset(localX) })
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                color = Color.White.copy(alpha = .86f),
                style = MaterialTheme.typography.titleMedium,
                softWrap = !message.scroll,
                maxLines = if (message.scroll) 1 else 2,
                onTextLayout = remember(textWidthPx) { TextWidthRecorder(textWidthPx) }
            )
        }
    }
}
