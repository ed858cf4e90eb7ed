/*
 * Renders the rooms held in a State as a lazy column with 12 dp spacing, where each RoomCard opens
 * its room through openRoom with the given context.
 */
package com.cydatra.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.cydatra.data.models.Room

@Composable
private fun RoomsList(rooms: State<List<Room>>, context: Context) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Reading rooms.value here recomposes the list whenever a new room list is set.
        items(rooms.value) { room ->
            RoomCard(
                roomName = room.name,
                participantCount = room.count,
                onClick = { openRoom(context, room.id, room.name) }
            )
        }
    }
}
