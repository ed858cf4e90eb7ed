/*
 * Shows a call's chat as a scrolling list of "sender: text" lines above a one-line input and a
 * send button. The caller owns the messages and the sending. The panel keeps only the draft text
 * and the list's scroll position, and it scrolls to the newest message whenever the message count
 * changes.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydatra.data.models.ChatMessage
import com.cydatra.ui.components.tvTextInputFocus

/** The call's chat: the messages so far, newest last, and a field to send one. */
@Composable
internal fun VideoCallChatPanel(
    messages: List<ChatMessage>,
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The draft is held in composition only, so it is lost whenever the panel leaves the screen,
    // as when the chat is hidden.
    val draft = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on the count, so this runs once on entry and again only when messages are added or
    // removed. With 5 messages it scrolls to index 4, and the empty check keeps it from scrolling
    // to lastIndex -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    Surface(modifier = modifier, tonalElevation = 6.dp, shape = MaterialTheme.shapes.large) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Chat", style = MaterialTheme.typography.titleMedium)
            // fill = false lets the list shrink to fit its messages while never taking more than
            // the space left, so the input row stays just below the last line.
            LazyColumn(modifier = Modifier.weight(1f, fill = false), state = listState) {
                items(messages) { message ->
                    Text(
                        "${message.senderName}: ${message.message}",
                        modifier = Modifier.padding(vertical = 2.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f).tvTextInputFocus(),
                    label = { Text("Message") },
                    singleLine = true
                )
                IconButton(
                    onClick = {
                        val text = draft.value.trim()
                        if (text.isNotEmpty()) {
                            // A draft of "  hi " is sent as "hi". A blank draft sends nothing and
                            // is kept, and the field is cleared only after onSend returns.
                            onSend(text)
                            draft.value = ""
                        }
                    }
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send message") }
            }
        }
    }
}
