/*
 * Renders the top app bar's five icon buttons for about, refresh, microphone test, settings and
 * logout. The dialog buttons only set shared MutableState flags to true, and whoever holds those
 * states decides what to show. Refresh reads the nullable socket manager state at click time, so a
 * click before a manager is set does nothing. Logout runs in the supplied coroutine scope and
 * calls onLogout only after authRepository.logout() returns. Every button gets the same circular
 * tvFocusRing.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.cydatra.CydaTraApp
import com.cydatra.data.socket.SocketManager
import com.cydatra.ui.components.tvFocusRing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TopAppBarActions(
    private val showAboutDialog: MutableState<Boolean>,
    private val socketManager: MutableState<SocketManager?>,
    private val onOpenMicrophoneTest: () -> Unit,
    private val showSettingsDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: CydaTraApp,
    private val onLogout: () -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Remembering keyed on the state object keeps one action instance across recompositions,
        // rebuilt only if a different MutableState is passed in.
        IconButton(
            onClick = remember(showAboutDialog) { ShowAboutDialogAction(showAboutDialog) },
            modifier = Modifier.tvFocusRing(CircleShape)
        ) { Icon(Icons.Default.Info, "About") }
        IconButton(
            onClick = remember(socketManager) { RefreshRoomsAction(socketManager) },
            modifier = Modifier.tvFocusRing(CircleShape),
        ) { Icon(Icons.Default.Refresh, "Refresh") }
        // The caller's lambda is passed straight through, so it needs no remember.
        IconButton(
            onClick = onOpenMicrophoneTest,
            modifier = Modifier.tvFocusRing(CircleShape),
        ) { Icon(Icons.Default.Mic, "Microphone test") }
        IconButton(
            onClick = remember(showSettingsDialog) { ShowSettingsDialogAction(showSettingsDialog) },
            modifier = Modifier.tvFocusRing(CircleShape)
        ) { Icon(Icons.Default.Settings, "Settings") }
        // If logout() throws, the coroutine ends before onLogout runs, so the screen is not left.
        IconButton(
            onClick = { scope.launch { app.authRepository.logout(); onLogout() } },
            modifier = Modifier.tvFocusRing(CircleShape)
        ) { Icon(Icons.AutoMirrored.Filled.Logout, "Logout") }
    }
}
