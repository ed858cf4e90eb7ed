/*
 * Shows the signed-in user's room list and opens a chosen room in a separate video-call activity.
 * The list comes from a socket connection that starts once a valid auth token is found.
 * RoomsScreen holds the dialog flags and the socket manager reference, and collects the room list
 * and connection flag from that manager. An optional initial room id stays pending until a
 * matching room arrives, and that room is then opened once. The settings dialog calls the REST API
 * directly for memberships, password changes and support reports, and orNullWhenUnreachable turns
 * IOExceptions into a null response; RoomCard and CreateRoomDialog are stateless pieces wired to
 * openRoom and the socket manager.
 */
package com.cydatra.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cydatra.CydaTraApp
import com.cydatra.data.api.RetrofitClient
import com.cydatra.data.models.ChangePasswordRequest
import com.cydatra.data.models.ProfileRoomMembership
import com.cydatra.data.models.Room
import com.cydatra.data.models.SupportReportRequest
import com.cydatra.data.socket.SocketManager
import com.cydatra.ui.VideoCallActivity
import com.cydatra.ui.components.AboutDialog
import com.cydatra.ui.components.tvFocusRing
import com.cydatra.ui.components.tvTextInputFocus
import java.io.IOException
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Entry screen after sign-in. initialRoomId and initialRoomName let a caller ask for one room to
 * open automatically once it appears in the socket's room list. onLogout is called after the auth
 * repository has been told to log out, from both the logout button and the token check below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomsScreen(
    initialRoomId: String? = null,
    initialRoomName: String? = null,
    onOpenMicrophoneTest: () -> Unit = {},
    onLogout: () -> Unit
) {
    // Each flag shows its dialog while true. The dialogs are composed after the Scaffold, at the
    // end of this function, so they draw over the screen.
    var showCreateRoomDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    // Stays null until the token effect connects. Every use goes through ?., so Refresh or Create
    // pressed before then sends nothing.
    var socketManager by remember { mutableStateOf<SocketManager?>(null) }
    // Keyed on initialRoomId, so a new id passed in resets the pending request. A blank or
    // all-space id becomes null, which means nothing is opened automatically.
    var pendingInitialRoomId by remember(initialRoomId) {
        mutableStateOf(initialRoomId?.takeIf { it.isNotBlank() })
    }
    
    val context = LocalContext.current
    // Precondition: the application class must be CydaTraApp, or this cast throws
    // ClassCastException.
    val app = context.applicationContext as CydaTraApp
    val scope = rememberCoroutineScope()
    // Kept as State objects rather than delegated, so the effect below reads the current values
    // when it runs.
    val authToken = app.authRepository.authToken.collectAsState()
    val username = app.authRepository.username.collectAsState()
    
    // Re-runs whenever the token value changes. If either the token or the username is null,
    // nothing happens: no connection is made and no logout occurs.
    LaunchedEffect(authToken.value) {
        if (authToken.value != null && username.value != null) {
            val validToken = app.authRepository.getValidToken()
            if (validToken != null) {
                // The lambda passed to connect calls listRooms on the same manager, so a room list
                // is requested through the connection's callback.
                val manager = SocketManager.getInstance()
                manager.connect(validToken) {
                    manager.listRooms()
                }
                // Assigning the manager triggers recomposition, so the rooms and connection
                // collectors below switch from their defaults to the manager's flows.
                socketManager = manager
            } else {
                // No valid token, log out
                app.authRepository.logout()
                onLogout()
            }
        }
    }
    
    // While socketManager is null, the remembered empty list is used and the empty-state message
    // shows. Once a manager exists, its rooms flow is collected instead.
    val rooms by socketManager?.rooms?.collectAsState() ?: remember { mutableStateOf(emptyList<Room>()) }
    // Defaults to false, so the progress bar shows until a manager exists and reports a
    // connection.
    val isConnected by socketManager?.connectionState?.collectAsState() ?: remember { mutableStateOf(false) }

    // Runs again on every new room list while a request is pending, so an initial room that
    // arrives late is still found.
    LaunchedEffect(rooms, pendingInitialRoomId) {
        // Nothing pending (none given, blank, or already opened) ends the effect at once.
        val targetRoomId = pendingInitialRoomId ?: return@LaunchedEffect
        // A room whose id matches wins; otherwise the first room whose name equals initialRoomName
        // (ignoring case).
        val targetRoom = rooms.firstOrNull { it.id == targetRoomId }
            ?: rooms.firstOrNull { it.name.equals(initialRoomName ?: "", ignoreCase = true) }
            ?: return@LaunchedEffect
        // Cleared before opening so later room list updates cannot open the room again. Example:
        // pending "r7", initialRoomName "lobby", rooms [id "r2", name "Lobby"]: no id matches, the
        // name matches ignoring case, r2 opens and pending becomes null. With no match at all,
        // pending stays set and the next rooms update tries again.
        pendingInitialRoomId = null
        openRoom(context, targetRoom.id, targetRoom.name)
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Thousand Tongues") },
                actions = {
                    IconButton(
                        onClick = { showAboutDialog = true },
                        modifier = Modifier.tvFocusRing(CircleShape)
                    ) {
                        Icon(Icons.Default.Info, contentDescription = "About")
                    }
                    IconButton(
                        onClick = {
                            socketManager?.listRooms()
                        },
                        modifier = Modifier.tvFocusRing(CircleShape)
                    ) {
                        // Refresh asks the socket for the room list again; before a manager exists
                        // it does nothing.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                    IconButton(
                        onClick = onOpenMicrophoneTest,
                        modifier = Modifier.tvFocusRing(CircleShape)
                    ) {
                        Icon(Icons.Default.Mic, contentDescription = "Microphone Test")
                    }
                    IconButton(
                        onClick = { showSettingsDialog = true },
                        modifier = Modifier.tvFocusRing(CircleShape)
                    ) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                    IconButton(
                        onClick = { 
                            scope.launch {
                                // Runs in the screen's remembered coroutine scope. The repository
                                // is logged out first, then the caller is told, so navigation
                                // happens after auth state is cleared.
                                app.authRepository.logout()
                                onLogout()
                            }
                        },
                        modifier = Modifier.tvFocusRing(CircleShape)
                    ) {
                        Icon(Icons.Default.ExitToApp, contentDescription = "Logout")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreateRoomDialog = true },
                modifier = Modifier.tvFocusRing(CircleShape),
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                // The button only opens the dialog; the room itself is created through the socket
                // in the dialog's callback.
                Icon(Icons.Default.Add, contentDescription = "Create Room")
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shown both before the manager exists and whenever its connection state reports
            // false.
            if (!isConnected) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            }
            
            // User info card
            username.value?.let { user ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Circular avatar showing the username's first character in upper case,
                        // e.g. "alice" shows "A".
                        Surface(
                            modifier = Modifier.size(32.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.primary
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = user.take(1).uppercase(),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = user,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // A weighted spacer takes the remaining width and pushes the settings
                        // button to the row's end.
                        Spacer(modifier = Modifier.weight(1f))
                        // Opens the same settings dialog as the top bar button.
                        IconButton(
                            onClick = { showSettingsDialog = true },
                            modifier = Modifier.tvFocusRing(CircleShape)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = "Settings"
                            )
                        }
                    }
                }
            }
            
            // This also shows before the socket connects, because rooms is the empty default until
            // then.
            if (rooms.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No rooms available. Create one!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // No key is given, so rows are tracked by position in the list. Tapping a row
                    // opens that room's call activity directly.
                    items(rooms) { room ->
                        RoomCard(
                            roomName = room.name,
                            participantCount = room.count,
                            onClick = { openRoom(context, room.id, room.name) }
                        )
                    }
                }
            }
        }
    }
    
    // The dialog closes right after createRoom is called. If no socket manager exists yet, no
    // request is sent but the dialog still closes.
    if (showCreateRoomDialog) {
        CreateRoomDialog(
            onDismiss = { showCreateRoomDialog = false },
            onCreateRoom = { roomName ->
                socketManager?.createRoom(roomName)
                showCreateRoomDialog = false
            }
        )
    }

    if (showAboutDialog) {
        AboutDialog(onDismiss = { showAboutDialog = false })
    }

    // Composed only while the flag is true, so the dialog's remembered state and its membership
    // load start fresh each time it opens.
    if (showSettingsDialog) {
        UserSettingsDialog(
            app = app,
            onOpenMicrophoneTest = onOpenMicrophoneTest,
            onDismiss = { showSettingsDialog = false }
        )
    }
}

/** The response of [call], or null when the server cannot be reached. */
private suspend fun <T> orNullWhenUnreachable(call: suspend () -> Response<T>): Response<T>? =
    try { call() } catch (e: IOException) { null }

/**
 * Starts the video-call activity with the room's id and name as string extras. Any reader of these
 * extras must use the same key strings. No new-task flag is added, so the context must be able to
 * start activities without one, such as an Activity.
 */
internal fun openRoom(context: Context, roomId: String, roomName: String) {
    context.startActivity(
        Intent(context, VideoCallActivity::class.java).apply {
            putExtra("ROOM_ID", roomId)
            putExtra("ROOM_NAME", roomName)
        }
    )
}

/**
 * Settings dialog with four sections: password change, microphone test, support report and a
 * read-only list of room memberships. Each network action gets a fresh valid token and sends it as
 * a Bearer header. Results and errors go into the single shared statusMessage shown at the top.
 */
@Composable
private fun UserSettingsDialog(
    app: CydaTraApp,
    onOpenMicrophoneTest: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts true so the membership section shows a progress bar until the first load finishes.
    var isLoadingMemberships by remember { mutableStateOf(true) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var memberships by remember { mutableStateOf<List<ProfileRoomMembership>>(emptyList()) }
    // Shared by the password and report buttons, so while either request runs, both are disabled
    // and each shows its busy label only for its own text.
    var isSaving by remember { mutableStateOf(false) }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // The category is free text that starts as "general" and is sent exactly as typed.
    var reportCategory by remember { mutableStateOf("general") }
    var reportSubject by remember { mutableStateOf("") }
    var reportMessage by remember { mutableStateOf("") }

    // Runs once each time the dialog enters composition. Without a valid token, loading stops and
    // a sign-in message shows instead.
    LaunchedEffect(Unit) {
        val token = app.authRepository.getValidToken()
        if (token == null) {
            statusMessage = "Please sign in again."
            isLoadingMemberships = false
            return@LaunchedEffect
        }
        // An unreachable server (null) and a non-2xx reply both lead to the same error message.
        val response = orNullWhenUnreachable { RetrofitClient.apiService.getProfileRooms("Bearer $token") }
        if (response?.isSuccessful == true) {
            // A successful reply with no body gives an empty list, which shows the "not a member"
            // text.
            memberships = response.body()?.memberships ?: emptyList()
        } else {
            statusMessage = "Could not load room memberships."
        }
        // Cleared on both the success and failure paths, so the progress bar never stays after a
        // reply.
        isLoadingMemberships = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.tvFocusRing(RoundedCornerShape(12.dp))
            ) {
                Text("Done")
            }
        },
        title = {
            Text("Settings & Security")
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // "Password updated." and "Report submitted." are primary. Every other message is
                // in the error colour, including any server success message without those words.
                statusMessage?.let { message ->
                    Text(
                        text = message,
                        color = if (message.contains("updated", ignoreCase = true) || message == "Report submitted.") {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The current password is optional here: a blank value is sent as null.
                Text("Password", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = currentPassword,
                    onValueChange = { currentPassword = it },
                    label = { Text("Current Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvTextInputFocus(RoundedCornerShape(4.dp))
                )
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text("New Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvTextInputFocus(RoundedCornerShape(4.dp))
                )
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = { Text("Confirm New Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvTextInputFocus(RoundedCornerShape(4.dp))
                )
                // Enabled only when no request is running and the new password has non-space text.
                // The confirm field is checked only on click.
                Button(
                    enabled = !isSaving && newPassword.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Checked before isSaving is set and before any network call, so a
                            // mismatch only sets the message.
                            if (newPassword != confirmPassword) {
                                statusMessage = "New passwords do not match."
                                return@launch
                            }
                            isSaving = true
                            // Clears the previous result so only the button's "Saving..." label
                            // shows progress.
                            statusMessage = null
                            val token = app.authRepository.getValidToken()
                            if (token == null) {
                                statusMessage = "Please sign in again."
                                isSaving = false
                                return@launch
                            }
                            // ifBlank turns an empty or all-space current password into null in
                            // the request body.
                            val response = orNullWhenUnreachable {
                                RetrofitClient.apiService.changePassword(
                                    "Bearer $token",
                                    ChangePasswordRequest(
                                        currentPassword = currentPassword.ifBlank { null },
                                        newPassword = newPassword
                                    )
                                )
                            }
                            // On success all three fields are cleared, and the server's message is
                            // shown if the body has one, otherwise "Password updated.". Any
                            // failure keeps the fields so the user can retry.
                            statusMessage = if (response?.isSuccessful == true) {
                                currentPassword = ""
                                newPassword = ""
                                confirmPassword = ""
                                response.body()?.message ?: "Password updated."
                            } else {
                                "Could not update password."
                            }
                            // Reset after both success and failure.
                            isSaving = false
                        }
                    },
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(if (isSaving) "Saving..." else "Change Password")
                }

                Divider()
                Text("Device Diagnostics", style = MaterialTheme.typography.titleSmall)
                // The dialog is dismissed before the microphone test opens, so its flag is already
                // false when the test screen is shown.
                Button(
                    onClick = {
                        onDismiss()
                        onOpenMicrophoneTest()
                    },
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Test Microphone")
                }

                Divider()
                Text("Report a Problem", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Send a support report with device and app context.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Category, subject and message are sent exactly as typed, with no trimming.
                OutlinedTextField(
                    value = reportCategory,
                    onValueChange = { reportCategory = it },
                    label = { Text("Category") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvTextInputFocus(RoundedCornerShape(4.dp))
                )
                OutlinedTextField(
                    value = reportSubject,
                    onValueChange = { reportSubject = it },
                    label = { Text("Subject") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvTextInputFocus(RoundedCornerShape(4.dp))
                )
                OutlinedTextField(
                    value = reportMessage,
                    onValueChange = { reportMessage = it },
                    label = { Text("Message") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvTextInputFocus(RoundedCornerShape(4.dp)),
                    minLines = 4
                )
                // Needs a non-blank subject and a message of at least 10 characters. For example,
                // "Mic broken" is exactly 10 characters and enables the button, while "Mic dead"
                // is 8 and does not.
                Button(
                    enabled = !isSaving && reportSubject.isNotBlank() && reportMessage.length >= 10,
                    onClick = {
                        scope.launch {
                            // Unlike the password flow, the previous status message stays visible
                            // until this request's result replaces it.
                            isSaving = true
                            val token = app.authRepository.getValidToken()
                            if (token == null) {
                                statusMessage = "Please sign in again."
                                isSaving = false
                                return@launch
                            }
                            // Device info is built as "<manufacturer> <model>, Android <release>"
                            // from android.os.Build, along with the app's version name and a fixed
                            // "android" platform value.
                            val response = orNullWhenUnreachable {
                                RetrofitClient.apiService.submitSupportReport(
                                    "Bearer $token",
                                    SupportReportRequest(
                                        category = reportCategory,
                                        subject = reportSubject,
                                        message = reportMessage,
                                        platform = "android",
                                        appVersion = com.cydatra.BuildConfig.VERSION_NAME,
                                        deviceInfo = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}"
                                    )
                                )
                            }
                            // On success the subject and message are cleared but the category is
                            // kept; on failure all three fields stay.
                            statusMessage = if (response?.isSuccessful == true) {
                                reportSubject = ""
                                reportMessage = ""
                                "Report submitted."
                            } else {
                                "Could not submit report."
                            }
                            isSaving = false
                        }
                    },
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(if (isSaving) "Submitting..." else "Submit Report")
                }

                Divider()
                Text("Room Memberships", style = MaterialTheme.typography.titleSmall)
                // Three states: still loading, loaded but empty (which also covers a failed load),
                // or one surface per membership.
                if (isLoadingMemberships) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else if (memberships.isEmpty()) {
                    Text("You are not a member of any rooms yet.", style = MaterialTheme.typography.bodySmall)
                } else {
                    // Rendered with forEach inside the scrolling column, so every membership is
                    // composed at once.
                    memberships.forEach { membership ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(membership.roomName, style = MaterialTheme.typography.bodyMedium)
                                // The role is shown in upper case, e.g. "owner" becomes "OWNER".
                                Text(membership.role.uppercase(), style = MaterialTheme.typography.labelSmall)
                                // A null member number shows "N/A".
                                Text(
                                    "Membership number: ${membership.memberNumber ?: "N/A"}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // An active guest shows the guest's name, or "Yes" if that name is
                                // null; an inactive guest shows "No" whatever the name.
                                Text(
                                    "Guest: ${if (membership.guestActive) membership.guestName ?: "Yes" else "No"}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Clickable card showing a room's name and participant count, with a video-call badge. It holds no
 * state; the caller decides what a tap does.
 */
@Composable
fun RoomCard(
    roomName: String,
    participantCount: Int,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusRing(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text column take all space left over by the 48dp badge, so long
            // names wrap instead of pushing the badge off the card.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = roomName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // contentDescription is null, so accessibility services treat the icon as
                    // decorative and read only the text.
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The count is shown as given with a fixed plural, e.g. 3 gives "3
                    // participants".
                    Text(
                        text = "$participantCount participants",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.VideoCall,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }
        }
    }
}

/**
 * Asks for a room name and hands it to onCreateRoom. The dialog does not close itself; the caller
 * must hide it in onCreateRoom or onDismiss.
 */
@Composable
fun CreateRoomDialog(
    onDismiss: () -> Unit,
    onCreateRoom: (String) -> Unit
) {
    // Local to the dialog, so the field starts empty each time the dialog is composed again.
    var roomName by remember { mutableStateOf("") }
    
    // Create is enabled only for a non-blank name, and the name is passed untrimmed, so "  Team "
    // is sent with its spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onCreateRoom(roomName) },
                modifier = Modifier.tvFocusRing(RoundedCornerShape(12.dp)),
                enabled = roomName.isNotBlank()
            ) {
                Text("Create")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.tvFocusRing(RoundedCornerShape(12.dp))
            ) {
                Text("Cancel")
            }
        },
        title = {
            Text("Create New Room")
        },
        text = {
            OutlinedTextField(
                value = roomName,
                onValueChange = { roomName = it },
                label = { Text("Room Name") },
                modifier = Modifier.fillMaxWidth().tvTextInputFocus(RoundedCornerShape(4.dp))
            )
        }
    )
}
