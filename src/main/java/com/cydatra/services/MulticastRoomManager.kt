/*
 * Keeps the client-side state of one multicast audio room and drives MulticastAudioService from
 * it. joinRoom stores the room, asks the server over the socket to register an RTP sender, and on
 * a valid ack initializes and starts audio with the returned ingest endpoint and SSRC. Socket
 * events for room mode, room state, TX grants, revokes and requests update the StateFlows.
 * updateTransmitPermission recomputes whether audio is sent from the user's mic flag and the room
 * policy after each such change. leaveRoom unregisters the sender and resets room state; cleanup
 * does the same and also detaches the socket listeners.
 */
package com.cydatra.services

import android.content.Context
import android.util.Log
import io.socket.client.Ack
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages multicast audio rooms with TX control and room modes.
 * Handles room mode policies, TX permissions, and multicast audio.
 */
class MulticastRoomManager(
    private val socket: Socket,
    context: Context,
) {
    private val multicastAudioService = MulticastAudioService(context.applicationContext)
    /**
     * SSRC from a successful registration, set only once audio has initialized; leaveRoom
     * unregisters it, and null means nothing is unregistered.
     */
    private var currentSsrc: Long? = null
    
    // Room state
    private val _multicastInfo = MutableStateFlow<MulticastInfo?>(null)
    val multicastInfo: StateFlow<MulticastInfo?> = _multicastInfo
    
    private val _roomState = MutableStateFlow<RoomState?>(null)
    val roomState: StateFlow<RoomState?> = _roomState
    
    // TX control
    private val _isTransmitEnabled = MutableStateFlow(false)
    val isTransmitEnabled: StateFlow<Boolean> = _isTransmitEnabled
    
    /**
     * The user's own mic choice, separate from isTransmitEnabled, which is usually this flag ANDed
     * with room permission.
     */
    private val _userMicEnabled = MutableStateFlow(false)
    val userMicEnabled: StateFlow<Boolean> = _userMicEnabled
    
    /**
     * Holds at most one request per userId, because a repeat request from the same user replaces
     * the earlier one.
     */
    private val _pendingTxRequests = MutableStateFlow<List<TxRequest>>(emptyList())
    val pendingTxRequests: StateFlow<List<TxRequest>> = _pendingTxRequests
    
    // Current user
    var currentUserId: Int? = null
        private set
    
    companion object {
        private const val TAG = "MulticastRoomManager"
    }

    /**
     * Listeners are attached at construction, so events can arrive before joinRoom while
     * currentUserId is still null; canCurrentUserTransmit then allows only open-mic rooms.
     */
    init {
        setupSocketListeners()
    }

    private fun setupSocketListeners() {
        // Room mode changed
        socket.on("room-mode-changed") { args ->
            try {
                // A missing or non-object argument throws and is only logged below; a missing
                // roomState object becomes leader-led defaults in parseRoomState.
                val data = args[0] as JSONObject
                val room = parseRoomState(data.optJSONObject("roomState"))
                _roomState.value = room
                // Recomputed on every mode change, so a user who loses permission stops sending at
                // once.
                updateTransmitPermission()
                Log.i(TAG, "Room mode changed: ${room.mode}")
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing room-mode-changed", e)
            }
        }

        // Transmit granted
        socket.on("tx-granted") { args ->
            try {
                val data = args[0] as JSONObject
                // optInt yields 0 when the key is absent, so missing or non-positive durations
                // become null; the value is only logged and starts no timer.
                val durationMs = data.optInt("durationMs").takeIf { it > 0 }
                // A grant does not unmute: if the user's mic flag is off, sending stays off. Room
                // policy is not rechecked here, and the server's grant is taken as permission.
                val shouldTransmit = _userMicEnabled.value
                _isTransmitEnabled.value = shouldTransmit
                multicastAudioService.setTransmitEnabled(shouldTransmit)

                Log.i(TAG, "TX granted${durationMs?.let { " for ${it}ms" } ?: ""}")
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing tx-granted", e)
            }
        }

        // Transmit revoked
        socket.on("tx-revoked") {
            // Only the transmit flag is cleared and userMicEnabled is kept, so a later room update
            // that allows this user turns sending back on through updateTransmitPermission.
            _isTransmitEnabled.value = false
            multicastAudioService.setTransmitEnabled(false)
            Log.i(TAG, "TX revoked")
        }

        // Room state changed
        socket.on("room-state-changed") { args ->
            try {
                val data = args[0] as JSONObject
                val room = parseRoomState(data.optJSONObject("roomState"))
                _roomState.value = room
                updateTransmitPermission()
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing room-state-changed", e)
            }
        }

        // TX requested
        socket.on("tx-request") { args ->
            try {
                val data = args[0] as JSONObject
                val request = TxRequest(
                    roomId = data.optString("roomId"),
                    userId = data.optInt("userId"),
                    username = data.optString("username", "Unknown"),
                    requesterId = data.optString("requesterId")
                )
                // The user's old entry is filtered out and the new one appended: pending [A(1),
                // B(2)] plus a new request from user 1 gives [B(2), A(1)], with the latest data at
                // the end.
                _pendingTxRequests.update { pending ->
                    pending.filter { it.userId != request.userId } + request
                }
                Log.i(TAG, "TX requested by ${request.username} (${request.userId})")
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing tx-request", e)
            }
        }
    }

    /**
     * Join a multicast room
     */
    fun joinRoom(multicastInfo: MulticastInfo, roomState: RoomState, userId: Int) {
        // State is set before the emit so the ack below can compare _multicastInfo by identity and
        // detect a leave or rejoin that happened meanwhile.
        currentUserId = userId
        _multicastInfo.value = multicastInfo
        _roomState.value = roomState
        
        Log.i(TAG, "Joining multicast room ${multicastInfo.roomId} as userId=$userId mode=${roomState.mode} leader=${roomState.leaderId} allowed=${roomState.allowedTalkers}")
        
        val payload = JSONObject().apply {
            put("roomId", multicastInfo.roomId)
        }
        
        socket.emit("register-multicast-sender", payload, Ack { args ->
            val response = args!!.firstOrNull() as? JSONObject
            if (response != null && response.optBoolean("success")) {
                // Endpoint values from the server take precedence, and those in multicastInfo are
                // used only when keys are absent; a missing ssrc defaults to 0 and fails the check
                // below.
                val ingestHost = response.optString("ingestHost", multicastInfo.ingestHost)
                val ingestPort = response.optInt("ingestPort", multicastInfo.ingestPort)
                val ssrc = response.optLong("ssrc", 0L)

                if (ingestHost.isNullOrBlank() || ingestPort <= 0 || ssrc <= 0L) {
                    Log.e(TAG, "Invalid backend RTP sender registration: $response")
                    return@Ack
                }
                // A room left (or joined again) before this ack arrived is not started, and its
                // sender is unregistered at once.
                if (_multicastInfo.value !== multicastInfo) {
                    socket.emit("unregister-multicast-sender", JSONObject().put("ssrc", ssrc))
                    return@Ack
                }

                // On a false result currentSsrc is not set and audio is not started.
                val didInitialize = multicastAudioService.initialize(
                    multicastInfo.multicastIp, 
                    multicastInfo.port, 
                    ingestHost,
                    ingestPort,
                    ssrc,
                    multicastInfo.transport
                )
                if (didInitialize) {
                    currentSsrc = ssrc
                    multicastAudioService.start()
                    Log.i(
                        TAG,
                        "Multicast audio started for room ${multicastInfo.roomId}; " +
                            "tx->$ingestHost:$ingestPort rx->${multicastInfo.multicastIp}:${multicastInfo.port} " +
                            "transport=${multicastInfo.transport}"
                    )
                    // Applies the current mic flag and room policy now that audio is running.
                    updateTransmitPermission()
                } else {
                    Log.e(TAG, "Failed to initialize multicast audio")
                }
            } else {
                // With no JSON ack payload, response is null and the logged message is null.
                val errorMessage = response?.optString("message", "unknown error")
                Log.e(TAG, "Backend RTP sender registration failed: $errorMessage")
            }
        })
    }

    /**
     * Leave the current room
     */
    fun leaveRoom() {
        // The sender is unregistered before audio is stopped and shut down.
        currentSsrc?.let { ssrc ->
            socket.emit(
                "unregister-multicast-sender",
                JSONObject().put("ssrc", ssrc)
            )
        }
        multicastAudioService.stop()
        multicastAudioService.shutdown()
        _multicastInfo.value = null
        _roomState.value = null
        _isTransmitEnabled.value = false
        _pendingTxRequests.value = emptyList()
        // userMicEnabled is not reset, so the mic choice carries into the next joinRoom.
        currentUserId = null
        currentSsrc = null
        Log.i(TAG, "Left multicast room")
    }

    /**
     * Set room mode
     */
    fun setRoomMode(roomId: String, mode: RoomMode) {
        val data = JSONObject().apply {
            put("roomId", roomId)
            put("mode", mode.value)
        }
        // Emitted without an ack; local roomState changes only when the server sends
        // room-mode-changed.
        socket.emit("set-room-mode", data)
    }

    /**
     * Request to transmit
     */
    fun requestTransmit(roomId: String) {
        val data = JSONObject().apply {
            put("roomId", roomId)
        }
        // The answer arrives as a tx-granted event, handled in setupSocketListeners.
        socket.emit("request-tx", data)
    }

    /**
     * Grant transmit to another user
     */
    fun grantTransmit(roomId: String, targetUserId: Int, durationMs: Int? = null) {
        val data = JSONObject().apply {
            put("roomId", roomId)
            put("targetUserId", targetUserId)
            durationMs?.let { put("durationMs", it) }
        }
        // The pending entry is removed locally right after emitting, whatever the server's
        // outcome.
        socket.emit("grant-tx", data)
        // Remove from pending requests
        _pendingTxRequests.update { pending -> pending.filter { it.userId != targetUserId } }
    }

    /**
     * Revoke transmit from a user
     */
    fun revokeTransmit(roomId: String, targetUserId: Int) {
        val data = JSONObject().apply {
            put("roomId", roomId)
            put("targetUserId", targetUserId)
        }
        // As with grantTransmit, the target's pending request is dropped at once.
        socket.emit("revoke-tx", data)
        // Remove from pending requests
        _pendingTxRequests.update { pending -> pending.filter { it.userId != targetUserId } }
    }

    /**
     * Get diagnostic information
     */
    fun getActiveSourceCount(): Int = multicastAudioService.getActiveSourceCount()
    fun getReceivedPacketCount(): Int = multicastAudioService.getReceivedPacketCount()
    fun getOutputRoute(): AudioOutputRoute = multicastAudioService.outputRoute
    /**
     * Route and volume setters pass values straight to the audio service without checks here.
     */
    fun setOutputRoute(route: AudioOutputRoute) {
        multicastAudioService.outputRoute = route
    }
    fun getOutputVolume(): Float = multicastAudioService.outputVolume
    fun setOutputVolume(volume: Float) {
        multicastAudioService.outputVolume = volume
    }
    fun getAvailableOutputRoutes(): List<AudioOutputRoute> = multicastAudioService.getAvailableOutputRoutes()

    /**
     * Enable or disable transmission (respects room permissions automatically)
     */
    fun setTransmitEnabled(enabled: Boolean) {
        // Only enabling is gated; disabling always passes. With the mic muted, enabled=true
        // returns and leaves transmit unchanged.
        if (enabled && !_userMicEnabled.value) {
            Log.i(TAG, "Transmit requested while mic is muted")
            return
        }
        
        // Prevents sending in a leader-led or prayer-circle room when this user is not in
        // allowedTalkers.
        if (enabled && !canCurrentUserTransmit()) {
            Log.w(TAG, "Transmit requested but current user is not allowed")
            return
        }
        
        _isTransmitEnabled.value = enabled
        multicastAudioService.setTransmitEnabled(enabled)
    }

    /**
     * Set user microphone enabled state
     */
    fun setUserMicEnabled(enabled: Boolean) {
        // Turning the mic on enables sending only if the room allows it; turning it off always
        // stops sending.
        _userMicEnabled.value = enabled
        updateTransmitPermission()
    }

    /**
     * Check if current user can transmit
     */
    fun canCurrentUserTransmit(): Boolean {
        val room = _roomState.value ?: return false
        // Open-mic allows anyone, even before currentUserId is set; the mode is compared as its
        // string value.
        if (room.mode == RoomMode.OPEN_MIC.value) return true
        
        val myId = currentUserId?.toString() ?: return false
        // allowedTalkers holds strings, so user 42 is matched as "42".
        return room.allowedTalkers.contains(myId)
    }

    /**
     * Check if current user is room leader
     */
    fun isCurrentUserLeader(): Boolean {
        // A leaderId of 0 was parsed as null, so such a room has no leader and this returns false.
        val leaderId = _roomState.value?.leaderId ?: return false
        return currentUserId == leaderId
    }

    /**
     * Update transmit permission based on user mic state and room policy
     */
    private fun updateTransmitPermission() {
        // Called after every room update, mic change and successful join, so isTransmitEnabled and
        // the audio service stay in step.
        val shouldTransmit = _userMicEnabled.value && canCurrentUserTransmit()
        _isTransmitEnabled.value = shouldTransmit
        multicastAudioService.setTransmitEnabled(shouldTransmit)
        Log.i(
            TAG,
            "Transmit permission updated: mic=${_userMicEnabled.value} " +
                "transmit=$shouldTransmit currentUserId=$currentUserId roomState=${_roomState.value}"
        )
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        // Same teardown as leaveRoom, and the socket's room events stop reaching this manager.
        leaveRoom()
        // The names must match those in setupSocketListeners or that listener stays attached;
        // socket.off(event) removes every listener for the event on this socket, including any
        // added elsewhere.
        listOf("room-mode-changed", "tx-granted", "tx-revoked", "room-state-changed", "tx-request").forEach { socket.off(it) }
    }

    /**
     * Parse room state JSON from socket event
     */
    private fun parseRoomState(roomStateJson: JSONObject?): RoomState {
        // With no state JSON the room is leader-led, has no leader and has no allowed talkers, so
        // only open-mic would allow sending.
        if (roomStateJson == null) {
            return RoomState(
                mode = RoomMode.LEADER_LED.value,
                leaderId = null,
                allowedTalkers = emptyList()
            )
        }
        
        // optInt returns 0 for a missing or non-numeric leaderId, and 0 is mapped to null.
        return RoomState(
            mode = roomStateJson.optString("mode", RoomMode.LEADER_LED.value),
            leaderId = roomStateJson.optInt("leaderId").takeIf { it != 0 },
            allowedTalkers = jsonArrayToStrings(roomStateJson.optJSONArray("allowedTalkers"))
        )
    }

    private fun jsonArrayToStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // Each element is turned into a string, so a numeric 7 becomes "7"; empty strings are
        // dropped.
        return (0 until array.length()).map { index ->
            array.opt(index)?.toString().orEmpty()
        }.filter { it.isNotEmpty() }
    }
}
