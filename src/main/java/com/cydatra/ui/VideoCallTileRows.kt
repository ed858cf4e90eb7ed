/*
 * Lays out the call tiles as rows of a lazy list. VideoCallTileRows is a function object that the
 * screen passes as the LazyColumn content. Invoking it splits the tiles into rows and emits one
 * lazy item per row; each row draws its tiles side by side with shared screen values and a
 * music-sync callback.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.socket.SocketManager
import com.cydatra.domain.webrtc.WebRTCManager

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the call grid as lazy-list items, one row of up to `columns` tiles per item, each row 200
 * dp high.
 */
internal class VideoCallTileRows(
    private val callTiles: List<CallTile>,
    private val columns: Int,
    private val webRTCManager: WebRTCManager,
    private val micEnabled: Boolean,
    private val voiceStatusLabel: String,
    private val voiceStatusColor: Color,
    private val roomSettings: RoomSettings,
    private val canManageRoom: Boolean,
    private val scope: CoroutineScope,
    private val currentRoomState: State<Room?>,
    private val socketManager: SocketManager?,
    private val app: CydaTraApp,
    private val renderGenerationState: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // chunked throws if columns is not positive; 7 tiles with 3 columns give rows of 3, 3 and
        // 1.
        val rows = callTiles.chunked(columns)
        // Row keys must be unique, because LazyColumn throws on duplicates; they are built from
        // the row index and that row's tiles. contentType is null for every row, since all rows
        // share one layout.
        lazyListScope.items(
            count = rows.size,
            key = { index -> CallTileRowIdFormatter(index, rows[index]) },
            contentType = { null },
        ) { rowIndex ->
            val row = rows[rowIndex]
            // Each row has a fixed height of 200 dp; its tiles fill that height and share the
            // width equally by weight.
            Row(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // key ties each tile's state to its id, so a tile that changes position keeps its
                // own renderer state instead of taking its neighbour's.
                row.forEachIndexed { columnIndex, tile ->
                    key(tile.id) {
                        // indexInRoster is the tile's place in the full list: row 1, column 0 with
                        // 2 columns gives 2. A fresh RoomMusicSyncCallback is built for each tile
                        // on every composition. Reading renderGenerationState here recomposes the
                        // tiles whenever the screen bumps it.
                        CallParticipantTile(
                            tile = tile,
                            webRTCManager = webRTCManager,
                            micEnabled = micEnabled,
                            voiceStatusLabel = voiceStatusLabel,
                            voiceStatusColor = voiceStatusColor,
                            roomSettings = roomSettings,
                            indexInRoster = rowIndex * columns + columnIndex,
                            totalTiles = callTiles.size,
                            canKick = canManageRoom,
                            onMusicSync =
                                RoomMusicSyncCallback(
                                    roomSettings = roomSettings,
                                    scope = scope,
                                    currentRoom = currentRoomState,
                                    socketManager = socketManager,
                                    app = app,
                                ),
                            renderGeneration = renderGenerationState.value,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
                // Pads a short last row so its tiles keep the same width as full rows.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
