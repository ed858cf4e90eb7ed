/*
 * Keeps one shared Socket.IO connection to the room server and turns its events into Kotlin flows
 * for the rest of the app. connect() builds the socket and registers every handler. Each connect
 * then sends the stored token and waits for auth-response before running the connected callback
 * and, after a reconnect, rejoining the remembered room. Room, participant, chat and auth data
 * live in StateFlows that the handlers overwrite. WebRTC signalling, peer departures, mute changes
 * and multicast setup go out as one-shot events on webRtcEvents, and the side of a peer pair that
 * sends the offer is chosen by comparing socket ids.
 */
package com.cydatra.data.socket

import android.util.Log
import com.google.gson.Gson
import com.cydatra.data.models.ChatMessage
import com.cydatra.data.models.Participant
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomSettings
import com.cydatra.services.MulticastInfo
import com.cydatra.services.RoomState
import io.sentry.android.core.SentryLogcatAdapter
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor means the only way to get an instance is getInstance, so there is one
 * connection with one set of flows per process.
 */
class SocketManager private constructor(private val serverUrl: String) {
    private val TAG = "SocketManager"
    /**
     * Used only to turn settings JSON into RoomSettings.
     */
    private val gson = Gson()
    /**
     * Stays null until setupSocket succeeds, and connect() replaces it when it finds an old,
     * unconnected one. Every emit goes through a null-checked call, so calls made while it is null
     * send nothing and report nothing.
     */
    var socket: Socket? = null
        private set
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The IO dispatcher runs
     * the offer-sync loops and the delayed room refresh away from the socket callback.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // Connection state
    private val _connectionState = MutableStateFlow(false)
    /**
     * True between the socket's connect and disconnect events; it does not mean the session is
     * authenticated.
     */
    val connectionState: StateFlow<Boolean> = _connectionState
    private val _authenticationState = MutableStateFlow(false)
    /**
     * Set to false on every connect, disconnect, connect error, failed auth and re-auth through
     * connect(). Only a successful auth-response sets it to true.
     */
    val authenticationState: StateFlow<Boolean> = _authenticationState
    private val _authenticatedUserId = MutableStateFlow<Int?>(null)
    /**
     * Server user id from the auth response; a missing or zero id is stored as null.
     */
    val authenticatedUserId: StateFlow<Int?> = _authenticatedUserId
    
    // Room and participant management
    private val _rooms = MutableStateFlow<List<Room>>(emptyList())
    /**
     * Lobby list, replaced whole by each room-list or roomList event and adjusted locally by
     * leaveRoom.
     */
    val rooms: StateFlow<List<Room>> = _rooms
    
    private val _currentRoom = MutableStateFlow<Room?>(null)
    /**
     * Set from join-response and room-info for the room named by currentRoomId. sendOffer,
     * sendAnswer and sendIceCandidate read its id and send nothing while it is null.
     */
    val currentRoom: StateFlow<Room?> = _currentRoom
    private val _currentRoomIsAdmin = MutableStateFlow(false)
    /**
     * Taken from isAdmin, or from isCreator when isAdmin is absent. Cleared on leave, disconnect,
     * connect error and any failed authentication.
     */
    val currentRoomIsAdmin: StateFlow<Boolean> = _currentRoomIsAdmin
    
    private val _participants = MutableStateFlow<List<Participant>>(emptyList())
    /**
     * Remote peers only: the local socket id is skipped wherever a payload includes it. Writers
     * other than leaveRoom lock on this flow object, so concurrent handlers don't lose each
     * other's edits.
     */
    val participants: StateFlow<List<Participant>> = _participants
    
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * Grows by one entry per incoming chat-message and is not trimmed anywhere in this class.
     */
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages
    
    // Flag to track if event listeners are set up
    private var listenersSetup = false
    
    // WebRTC signaling events
    private val _webRtcEvents = MutableSharedFlow<WebRTCEvent>(replay = 0, extraBufferCapacity = 10)
    /**
     * Has no replay and room for 10 pending items. tryEmit from socket callbacks returns false and
     * drops the event when that buffer is full, while the coroutine paths use emit and wait for
     * space. Events sent while nothing is collecting are lost, so the consumer has to subscribe
     * before connecting or joining.
     */
    val webRtcEvents: SharedFlow<WebRTCEvent> = _webRtcEvents
    
    // Store auth token for re-authentication on reconnect
    private var authToken: String? = null
    /**
     * Room the caller asked to join, set before the server answers. It filters room-scoped events
     * and is rejoined after a reconnect. Only leaveRoom for the same id clears it.
     */
    private var currentRoomId: String? = null
    /**
     * False until the first successful auth, or the first connect without a token. After that,
     * every successful auth also rejoins currentRoomId.
     */
    private var hasConnectedBefore = false
    /**
     * Kept across reconnects, so it runs after every successful authentication, not only the
     * first.
     */
    private var onConnectedCallback: (() -> Unit)? = null

    companion object {
        @Volatile
        private var instance: SocketManager? = null
        
        /**
         * The argument matters only on the first call; later calls return the existing instance
         * whatever URL they pass. The volatile field plus the second null check inside the lock
         * keep two threads from building two instances.
         */
        fun getInstance(serverUrl: String = "https://api.voice-rooms.example"): SocketManager {
            return instance ?: synchronized(this) {
                instance ?: SocketManager(serverUrl).also { instance = it }
            }
        }
    }
    
    /**
     * Builds the socket and attaches listeners once per socket instance; connect() clears
     * listenersSetup when it discards an old socket, so this runs again. If building fails, the
     * error is logged, socket stays null and the connect() that follows does nothing.
     */
    private fun setupSocket(token: String) {
        if (listenersSetup) {
            Log.d(TAG, "Socket listeners already set up, skipping")
            return
        }
        
        try {
            val okHttpClient = OkHttpClient.Builder()
                .build()
            
            val options = IO.Options().apply {
                // Only the WebSocket transport is used, with no HTTP long-polling fallback.
                transports = arrayOf("websocket")
                secure = true
                // Enable auto-reconnection
                reconnection = true
                // Reconnection never gives up; the wait starts at 1000 ms and is capped at 5000
                // ms. Each successful reconnect fires the connect handler again, which re-sends
                // the token.
                reconnectionAttempts = Int.MAX_VALUE // Infinite retries
                reconnectionDelay = 1000L
                reconnectionDelayMax = 5000L
                callFactory = okHttpClient
                webSocketFactory = okHttpClient
            }
            
            // Creating the socket does not open it. connect() calls socket.connect() only after
            // the listeners exist, so the first connect event is not missed.
            socket = IO.socket(serverUrl, options)
            setupEventListeners()
            listenersSetup = true
            Log.d(TAG, "Socket event listeners set up successfully")
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Socket setup error: ${e.message}")
        }
    }
    
    /**
     * Picks one side of each pair to create the WebRTC offer, so the two peers don't both offer.
     * Ids are compared as strings: with local id "b7" and peer "a9", "b7" > "a9", so this side
     * offers, while the peer computes "a9" > "b7" as false and waits. Returns false for a blank
     * id, for the local id itself, or when the socket has no id yet.
     */
    private fun shouldInitiateOffer(peerId: String): Boolean {
        val socketId = socket?.id() ?: return false
        if (peerId.isBlank() || peerId == socketId) return false
        return socketId > peerId
    }

    /**
     * Body of the auth-token emit: the token plus the default locale's region when it is exactly
     * two letters. A region of "US" adds countryCode "US"; an empty region or a three-digit region
     * code adds nothing.
     */
    private fun authPayload(token: String): JSONObject {
        return JSONObject().apply {
            put("token", token)
            val countryCode = Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase()
            if (countryCode != null) {
                put("countryCode", countryCode)
            }
        }
    }

    /**
     * Never throws: a null object, a null Gson result or a parse error all fall back to a default
     * RoomSettings, and a parse error is also logged.
     */
    private fun parseRoomSettings(settingsJson: JSONObject?): RoomSettings {
        if (settingsJson == null) return RoomSettings()
        return try {
            gson.fromJson(settingsJson.toString(), RoomSettings::class.java) ?: RoomSettings()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error parsing room settings: ${e.message}")
            RoomSettings()
        }
    }

    /**
     * Only replaces the settings of a room that is already set; with no current room the value
     * stays null.
     */
    private fun updateCurrentRoomSettings(settings: RoomSettings) {
        _currentRoom.value = _currentRoom.value?.copy(settings = settings)
    }

    /**
     * Registers every server event handler on the current socket. Each handler reads args[0],
     * parses it inside its own try/catch and writes into the flows or webRtcEvents. One malformed
     * payload is therefore logged and skipped without affecting later events.
     */
    private fun setupEventListeners() {
        socket?.apply {
            // Basic connection events
            on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected")
                // Authentication is reset on each connect, including automatic reconnects, so
                // observers wait for auth-response before treating the session as usable.
                _connectionState.value = true
                _authenticationState.value = false
                // With a stored token, the connected callback waits for the auth-response handler.
                // Without one, the connection counts as ready at once.
                if (authToken != null) {
                    Log.d(TAG, "Authenticating with token...")
                    socket?.emit("auth-token", authPayload(authToken!!))
                } else {
                    hasConnectedBefore = true
                    onConnectedCallback?.invoke()
                }
            }
            
            // Authentication response
            on("auth-response") { args ->
                try {
                    // A payload that is missing or is not a JSON object throws here and lands in
                    // the catch, which clears the auth state the same way a rejected login does.
                    val response = args[0] as JSONObject
                    if (response.optBoolean("success", false)) {
                        Log.d(TAG, "Authentication successful")
                        _authenticationState.value = true
                        // optInt yields 0 when user or id is missing, and 0 is mapped to null, so
                        // a real id is never confused with an absent one.
                        _authenticatedUserId.value = response.optJSONObject("user")?.optInt("id")?.takeIf { it != 0 }
                        
                        // If reconnecting, rejoin the room
                        if (hasConnectedBefore && currentRoomId != null) {
                            // Runs only after an earlier successful session. The first auth of a
                            // new session does not rejoin, but after a drop and reconnect the
                            // server is asked to put this socket back into the remembered room,
                            // which triggers join-response again.
                            Log.d(TAG, "Rejoining room: $currentRoomId")
                            socket?.emit("join-room", currentRoomId)
                        }
                        // Set on every success, so the next successful auth after any reconnect
                        // takes the rejoin branch above.
                        hasConnectedBefore = true
                        onConnectedCallback?.invoke()
                    } else {
                        _authenticationState.value = false
                        _authenticatedUserId.value = null
                        _currentRoomIsAdmin.value = false
                        SentryLogcatAdapter.e(TAG, "Authentication failed: ${response.optString("message")}")
                    }
                } catch (e: Exception) {
                    _authenticationState.value = false
                    _authenticatedUserId.value = null
                    _currentRoomIsAdmin.value = false
                    SentryLogcatAdapter.e(TAG, "Error handling auth response: ${e.message}")
                }
            }
            
            // Clears connection, auth and admin state but keeps currentRoomId, the current room
            // and the participants, so the rejoin after a reconnect starts from the remembered
            // room.
            on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket disconnected")
                _connectionState.value = false
                _authenticationState.value = false
                _authenticatedUserId.value = null
                _currentRoomIsAdmin.value = false
            }
            
            // A failed connection attempt leaves connectionState as it was but clears the auth and
            // admin flags; the client keeps retrying under the reconnection options.
            on(Socket.EVENT_CONNECT_ERROR) { args ->
                SentryLogcatAdapter.e(TAG, "Connection error: ${args.firstOrNull()}")
                _authenticationState.value = false
                _authenticatedUserId.value = null
                _currentRoomIsAdmin.value = false
            }
            
            // Room list events
            on("room-list") { args ->
                try {
                    // roomId and roomName are required. If any entry lacks one, getString throws
                    // and the whole update is dropped, leaving the previous list in place.
                    // createdAt is the local receive time and count defaults to 0.
                    val roomList = args[0] as JSONArray
                    val parsedRooms = mutableListOf<Room>()
                    for (i in 0 until roomList.length()) {
                        val roomObj = roomList.getJSONObject(i)
                        parsedRooms.add(Room(
                            id = roomObj.getString("roomId"),
                            name = roomObj.getString("roomName"),
                            createdBy = roomObj.optString("creatorName", ""),
                            participants = emptyList(),
                            createdAt = System.currentTimeMillis(),
                            count = roomObj.optInt("count", 0)
                        ))
                    }
                    _rooms.value = parsedRooms
                    Log.d(TAG, "Rooms updated: ${parsedRooms.size} rooms")
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error parsing rooms: ${e.message}")
                }
            }

            // Parses exactly as the room-list handler does, so the two have to stay in step when
            // Room fields change.
            on("roomList") { args ->
                try {
                    val roomList = args[0] as JSONArray
                    val parsedRooms = mutableListOf<Room>()
                    for (i in 0 until roomList.length()) {
                        val roomObj = roomList.getJSONObject(i)
                        parsedRooms.add(Room(
                            id = roomObj.getString("roomId"),
                            name = roomObj.getString("roomName"),
                            createdBy = roomObj.optString("creatorName", ""),
                            participants = emptyList(),
                            createdAt = System.currentTimeMillis(),
                            count = roomObj.optInt("count", 0)
                        ))
                    }
                    _rooms.value = parsedRooms
                    Log.d(TAG, "Rooms updated: ${parsedRooms.size} rooms")
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error parsing rooms: ${e.message}")
                }
            }
            
            // Only the success flag is read. The list is refreshed by asking the server again
            // rather than by inserting the room locally, and a failed creation changes no state
            // and logs nothing.
            on("room-creation") { args ->
                try {
                    val response = args[0] as JSONObject
                    if (response.optBoolean("success", false)) {
                        Log.d(TAG, "Room created: ${response.optString("roomId")}")
                        // Refresh room list
                        listRooms()
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error parsing created room: ${e.message}")
                }
            }
            
            // Alternate event name with the same handling as room-creation.
            on("roomCreation") { args ->
                try {
                    val response = args[0] as JSONObject
                    if (response.optBoolean("success", false)) {
                        Log.d(TAG, "Room created: ${response.optString("roomId")}")
                        // Refresh room list
                        listRooms()
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error parsing created room: ${e.message}")
                }
            }
            
            // The payload is ignored; the notification only triggers a fresh list-rooms request,
            // answered by room-list or roomList.
            on("rooms-updated") { args ->
                Log.d(TAG, "Rooms updated notification received")
                listRooms()
            }
            
            // Applies the server's answer to joinRoom. When success is false nothing changes and
            // nothing is logged, so the current room stays as it was.
            on("join-response") { args ->
                try {
                    val response = args[0] as JSONObject
                    if (response.optBoolean("success", false)) {
                        // The name falls back from displayName to roomName to roomId. count uses
                        // currentUsers, else existing peers plus this user: three existingPeers
                        // and no currentUsers give 4, and no array gives 1.
                        _currentRoom.value = Room(
                            id = response.getString("roomId"),
                            name = response.optString(
                                "displayName",
                                response.optString("roomName", response.getString("roomId"))
                            ),
                            createdBy = response.optString("creatorName", ""),
                            participants = emptyList(),
                            createdAt = System.currentTimeMillis(),
                            count = response.optInt(
                                "currentUsers",
                                response.optJSONArray("existingPeers")?.length()?.plus(1) ?: 1
                            ),
                            settings = parseRoomSettings(response.optJSONObject("settings"))
                        )
                        // isAdmin wins when present; otherwise isCreator decides, defaulting to
                        // false.
                        _currentRoomIsAdmin.value = response.optBoolean(
                            "isAdmin",
                            response.optBoolean("isCreator", false)
                        )
                        Log.d(TAG, "Joined room: ${_currentRoom.value?.name}")
                        // Asks for the fuller room record, which arrives as room-info and
                        // overwrites the room built above.
                        requestRoomInfo(response.getString("roomId"))
                        
                        // Handle multicast info if available
                        val multicastJson = response.optJSONObject("multicast")
                        val roomStateJson = response.optJSONObject("roomState")
                        // Multicast audio is started only when the join reply carries a multicast
                        // object. A missing authenticated user id is logged, but the event still
                        // goes out with null.
                        if (multicastJson != null) {
                            val currentUserId = _authenticatedUserId.value
                            if (currentUserId == null) {
                                SentryLogcatAdapter.w(TAG, "Join response received without authenticated user id")
                            }
                            // port falls back to multicastPort, then to 0 when neither key exists,
                            // and roomId falls back to the joined room id. Other missing string
                            // fields become empty strings through optString.
                            val multicastInfo = MulticastInfo(
                                multicastIp = multicastJson.optString("multicastIp"),
                                port = multicastJson.optInt("port", multicastJson.optInt("multicastPort")),
                                roomId = multicastJson.optString("roomId", response.getString("roomId")),
                                ingestHost = multicastJson.optString("ingestHost"),
                                ingestPort = multicastJson.optInt("ingestPort"),
                                transport = multicastJson.optString("transport", "backend-rtp-multicast")
                            )
                            // A missing roomState becomes leader-led with no leader and no allowed
                            // talkers.
                            val roomState = parseRoomState(roomStateJson)
                            
                            Log.d(TAG, "Multicast info: ${multicastInfo.multicastIp}:${multicastInfo.port}")
                            // tryEmit drops this setup event if the buffer of 10 is full.
                            _webRtcEvents.tryEmit(WebRTCEvent.InitializeMulticastAudio(
                                multicastInfo,
                                roomState,
                                currentUserId
                            ))
                        }
                        
                        // Register existing peers from backend response
                        val existingPeers = response.optJSONArray("existingPeers")
                        // Peers are added to participants here on the callback thread; the offer
                        // decisions follow in a coroutine.
                        if (existingPeers != null && existingPeers.length() > 0) {
                            Log.d(TAG, "Found ${existingPeers.length()} existing peers:")
                            for (i in 0 until existingPeers.length()) {
                                val peer = existingPeers.getJSONObject(i)
                                val peerId = peer.getString("id")
                                val username = peer.getString("username")
                                val countryCode = peer.optString("countryCode", "")
                                val mutedByAdmin = peer.optBoolean("mutedByAdmin", false)
                                updateParticipants(peerId, username, true, countryCode, mutedByAdmin)
                                Log.d(TAG, "  Peer $i: $username (ID: $peerId)")
                            }
                            
                            // Sync existing peers
                            scope.launch {
                                // Running in the scope lets emit suspend for buffer space, so
                                // offer requests for a crowded room queue up instead of being
                                // dropped as tryEmit would drop them. The array is read a second
                                // time, so each entry still needs id and username.
                                try {
                                    for (i in 0 until existingPeers.length()) {
                                        val peer = existingPeers.getJSONObject(i)
                                        val peerId = peer.getString("id")
                                        val username = peer.getString("username")
                                        if (shouldInitiateOffer(peerId)) {
                                            Log.d(TAG, "Requesting offer creation for existing peer: $username ($peerId)")
                                            _webRtcEvents.emit(WebRTCEvent.CreateOfferForPeer(peerId, username))
                                        } else {
                                            Log.d(TAG, "Waiting for $peerId to initiate offer")
                                        }
                                    }
                                } catch (e: Exception) {
                                    SentryLogcatAdapter.e(TAG, "Error syncing existing peers: ${e.message}")
                                }
                            }
                        } else {
                            Log.d(TAG, "No existing peers in room")
                        }
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error joining room: ${e.message}")
                }
            }
            
            // User events
            on("user-list") { args ->
                try {
                    // Same pattern as the existing peers in join-response: the array is walked in
                    // a coroutine so each offer request can use the suspending emit.
                    val usersList = args[0] as JSONArray
                    Log.d(TAG, "Received user list with ${usersList.length()} users")
                    
                    scope.launch {
                        try {
                            val localSocketId = socket?.id()
                            for (i in 0 until usersList.length()) {
                                val user = usersList.getJSONObject(i)
                                val userId = user.optString("id")
                                // Entries with no id, or with the local socket's own id, are
                                // skipped, so the user never becomes their own participant or
                                // offer target.
                                if (userId.isBlank() || userId == localSocketId) continue
                                // Unlike join-response, a missing username becomes "Unknown"
                                // instead of aborting the loop.
                                val username = user.optString("username", "Unknown")
                                updateParticipants(
                                    userId,
                                    username,
                                    true,
                                    user.optString("countryCode", ""),
                                    user.optBoolean("mutedByAdmin", false)
                                )
                                if (shouldInitiateOffer(userId)) {
                                    _webRtcEvents.emit(WebRTCEvent.CreateOfferForPeer(userId, username))
                                }
                            }
                        } catch (e: Exception) {
                            SentryLogcatAdapter.e(TAG, "Error processing user list: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling user list: ${e.message}")
                }
            }
            
            // from is required and identifies the peer; the other fields have defaults. The
            // participant is added or updated before the handler decides who offers.
            on("new-peer-joined") { args ->
                try {
                    val data = args[0] as JSONObject
                    val userId = data.getString("from")
                    val username = data.optString("username", "Unknown")
                    val countryCode = data.optString("countryCode", "")
                    val mutedByAdmin = data.optBoolean("mutedByAdmin", false)
                    
                    Log.d(TAG, "User joined: $username (ID: $userId)")
                    
                    updateParticipants(userId, username, true, countryCode, mutedByAdmin)
                    
                    // Deterministic: higher socket ID creates offer
                    // Emit event to trigger WebRTC connection
                    if (shouldInitiateOffer(userId)) {
                        Log.d(TAG, "Requesting offer creation for joined user: $username ($userId)")
                        // When this side loses the id comparison it only logs and waits for an
                        // incoming offer through the offer handler.
                        _webRtcEvents.tryEmit(WebRTCEvent.CreateOfferForPeer(userId, username))
                    } else {
                        Log.d(TAG, "Waiting for $userId to initiate offer")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling user joined: ${e.message}")
                }
            }
            
            // Removes the participant first, then tells the WebRTC side to close that peer's
            // connection. An unknown peerId still produces the event.
            on("peer-left") { args ->
                try {
                    val data = args[0] as JSONObject
                    val userId = data.getString("peerId")
                    removeParticipant(userId)
                    Log.d(TAG, "User left: $userId")
                    
                    // Emit event to clean up WebRTC connection
                    _webRtcEvents.tryEmit(WebRTCEvent.PeerLeft(userId))
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling user left: ${e.message}")
                }
            }

            on("room-presence-changed") { args ->
                try {
                    val data = args[0] as JSONObject
                    // Presence for any room other than the remembered one is ignored. A missing
                    // roomId reads as an empty string and never matches.
                    if (data.optString("roomId") != currentRoomId) return@on

                    // Treated as the complete member list: an absent users array empties
                    // participants and reports every current peer as left.
                    val users = data.optJSONArray("users") ?: JSONArray()
                    // The whole read-modify-write holds the list's lock, as the other updates do.
                    synchronized(_participants) {
                        val nextParticipants = mutableListOf<Participant>()
                        val localSocketId = socket?.id()
                        // Looked up by id so that a country code known from an earlier event
                        // survives an update that omits it.
                        val existingByUserId = _participants.value.associateBy { it.userId }
                        for (i in 0 until users.length()) {
                            val user = users.getJSONObject(i)
                            val peerId = user.optString("id")
                            if (peerId.isBlank() || peerId == localSocketId) continue

                            val existing = existingByUserId[peerId]

                            // username falls back to the first 8 characters of the id, so
                            // "abcdef123456" becomes "abcdef12". A blank country code keeps the
                            // stored one for that peer, while mutedByAdmin always comes from this
                            // payload.
                            nextParticipants.add(
                                Participant(
                                    userId = peerId,
                                    username = user.optString("username", peerId.take(8)),
                                    countryCode = user.optString("countryCode", "").takeIf { it.isNotBlank() }
                                        ?: existing?.countryCode.orEmpty(),
                                    mutedByAdmin = user.optBoolean("mutedByAdmin", false)
                                )
                            )
                        }

                        // Peers in the old list but not in the new one get PeerLeft: old [A, B, C]
                        // and new [A, C, D] emit PeerLeft for B only, and D simply appears in the
                        // list.
                        val nextParticipantIds = nextParticipants.map { it.userId }.toSet()
                        (_participants.value.map { it.userId } - nextParticipantIds).forEach { removedPeerId ->
                            Log.d(TAG, "Presence removed peer: $removedPeerId")
                            _webRtcEvents.tryEmit(WebRTCEvent.PeerLeft(removedPeerId))
                        }

                        // Replaces the list in one assignment, so collectors see the new presence
                        // set at once rather than step by step.
                        _participants.value = nextParticipants
                        Log.d(TAG, "Room presence updated: ${nextParticipants.size} peers")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling room presence: ${e.message}")
                }
            }

            on("room-info") { args ->
                try {
                    val data = args[0] as JSONObject
                    val roomId = data.optString("roomId")
                    // Only the current room is updated. Info for other rooms, or a reply that
                    // arrives after leaveRoom, is dropped.
                    if (roomId.isNotBlank() && roomId == currentRoomId) {
                        val settings = parseRoomSettings(data.optJSONObject("settings"))
                        val existingRoom = _currentRoom.value
                        // Each field prefers the payload, then the existing room, then a default;
                        // settings always come from the payload or its defaults. If no room was
                        // set yet, this builds one with count 1 and the current time.
                        _currentRoom.value = Room(
                            id = roomId,
                            name = data.optString("displayName", data.optString("roomName", existingRoom?.name ?: roomId)),
                            createdBy = data.optString("creatorName", existingRoom?.createdBy ?: ""),
                            participants = existingRoom?.participants ?: emptyList(),
                            createdAt = existingRoom?.createdAt ?: System.currentTimeMillis(),
                            count = data.optInt("currentUsers", existingRoom?.count ?: 1),
                            settings = settings
                        )
                        Log.d(TAG, "Room info updated: $roomId")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling room info: ${e.message}")
                }
            }

            on("room-settings-changed") { args ->
                try {
                    val data = args[0] as JSONObject
                    val roomId = data.optString("roomId")
                    // Swaps only the settings of the current room; nothing happens when no room is
                    // set or the id differs.
                    if (roomId.isNotBlank() && roomId == currentRoomId) {
                        updateCurrentRoomSettings(parseRoomSettings(data.optJSONObject("settings")))
                        Log.d(TAG, "Room settings changed: $roomId")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling room settings: ${e.message}")
                }
            }

            // Not filtered by room. The muted flag is forwarded to the WebRTC side as received,
            // and a missing permissions object or flag counts as unmuted.
            on("member-permissions-changed") { args ->
                try {
                    val data = args[0] as JSONObject
                    val permissions = data.optJSONObject("permissions")
                    val muted = permissions?.optBoolean("muted", false) ?: false
                    _webRtcEvents.tryEmit(WebRTCEvent.AdminMuteChanged(muted))
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling member permissions: ${e.message}")
                }
            }
            
            // WebRTC signaling events
            on("offer") { args ->
                try {
                    // Needs offer.sdp and from; a missing username becomes an empty string. Only
                    // the SDP text is forwarded; the offer's type field is not read.
                    val data = args[0] as JSONObject
                    val offerObj = data.getJSONObject("offer")
                    val offerSdp = offerObj.getString("sdp")
                    val senderId = data.getString("from")
                    val username = data.optString("username", "")
                    
                    Log.d(TAG, "Received offer from $senderId ($username)")
                    _webRtcEvents.tryEmit(WebRTCEvent.Offer(senderId, username, offerSdp))
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling offer: ${e.message}")
                }
            }
            
            // Same shape as offer: answer.sdp and from are required.
            on("answer") { args ->
                try {
                    val data = args[0] as JSONObject
                    val answerObj = data.getJSONObject("answer")
                    val answerSdp = answerObj.getString("sdp")
                    val senderId = data.getString("from")
                    
                    Log.d(TAG, "Received answer from $senderId")
                    _webRtcEvents.tryEmit(WebRTCEvent.Answer(senderId, answerSdp))
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling answer: ${e.message}")
                }
            }
            
            // The candidate object is forwarded as its JSON text.
            on("ice-candidate") { args ->
                try {
                    val data = args[0] as JSONObject
                    val candidateObj = data.getJSONObject("candidate")
                    val senderId = data.getString("from")
                    
                    _webRtcEvents.tryEmit(WebRTCEvent.IceCandidate(senderId, candidateObj.toString()))
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling ICE candidate: ${e.message}")
                }
            }
            
            // Chat message event
            on("chat-message") { args ->
                try {
                    // senderId and message are required; the timestamp defaults to the local
                    // receive time when absent.
                    val data = args[0] as JSONObject
                    val senderId = data.getString("senderId")
                    val senderName = data.optString("senderName", "Unknown")
                    val message = data.getString("message")
                    val timestamp = data.optLong("timestamp", System.currentTimeMillis())
                    
                    val chatMessage = ChatMessage(
                        senderId = senderId,
                        senderName = senderName,
                        message = message,
                        timestamp = timestamp
                    )
                    
                    // A new list is assigned rather than the old one being changed in place, so
                    // StateFlow sees a different value and notifies collectors.
                    _chatMessages.value = _chatMessages.value + chatMessage
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error handling chat message: ${e.message}")
                }
            }
        }
    }
    
    private fun parseRoom(roomObj: JSONObject): Room {
        val participantsArray = roomObj.optJSONArray("participants")
        val participantsList = mutableListOf<String>()
        if (participantsArray != null) {
            for (j in 0 until participantsArray.length()) {
                participantsList.add(participantsArray.getString(j))
            }
        }
        
        return Room(
            id = roomObj.getString("id"),
            name = roomObj.getString("name"),
            createdBy = roomObj.optString("createdBy", ""),
            participants = participantsList,
            createdAt = roomObj.optLong("createdAt", System.currentTimeMillis())
        )
    }
    
    /**
     * Adds or replaces one participant by id under the list lock. A replacement keeps the entry's
     * position, and a blank country code keeps the stored one: stored "DE" plus a new "" stays
     * "DE".
     */
    private fun updateParticipants(
        userId: String,
        username: String,
        add: Boolean,
        countryCode: String = "",
        mutedByAdmin: Boolean = false
    ) = synchronized(_participants) {
        // Works on a copy and assigns it back, so collectors never see a list that changes under
        // them.
        val currentList = _participants.value.toMutableList()
        if (add) {
            val existingIndex = currentList.indexOfFirst { it.userId == userId }
            // indexOfFirst returns -1 for an unknown id and getOrNull(-1) gives null, so a new
            // peer starts without a stored country code.
            val existing = currentList.getOrNull(existingIndex)
            val participant = Participant(
                userId = userId,
                username = username,
                countryCode = countryCode.ifBlank { existing?.countryCode.orEmpty() },
                mutedByAdmin = mutedByAdmin
            )
            if (existingIndex >= 0) {
                currentList[existingIndex] = participant
            } else {
                currentList.add(participant)
            }
        }
        _participants.value = currentList
    }
    
    /**
     * Filters by id under the same lock; an id that isn't present leaves the contents unchanged.
     */
    private fun removeParticipant(userId: String) = synchronized(_participants) {
        val currentList = _participants.value.filter { it.userId != userId }
        _participants.value = currentList
    }
    
    // Public methods
    fun connect(token: String, onConnected: (() -> Unit)? = null) {
        // The token and callback are stored first, so the connect and auth handlers use the latest
        // values, including on later automatic reconnects.
        this.onConnectedCallback = onConnected
        this.authToken = token
        // An open socket is reused: auth is marked pending and the new token is sent, and the
        // existing auth-response handler finishes the login and calls the new callback.
        if (socket?.connected() == true) {
            Log.d(TAG, "Socket already connected, re-authenticating current session")
            _authenticationState.value = false
            socket?.emit("auth-token", authPayload(token))
            return
        }
        // A socket that exists but is not connected is dropped and listenersSetup is reset, so
        // setupSocket builds a fresh socket with its own handlers.
        if (socket != null) {
            Log.d(TAG, "Disconnecting stale socket before reconnecting")
            socket?.disconnect()
            socket = null
            listenersSetup = false
        }

        // The socket is built and its handlers are attached before connect(), so the first connect
        // event already finds them.
        setupSocket(token)
        socket?.connect()
    }
    
    /**
     * Closes the connection but keeps the socket object, the token and the remembered room. The
     * disconnect handler clears the state flags, and the next connect() replaces this socket.
     */
    fun disconnect() {
        socket?.disconnect()
    }
    
    fun setUsername(username: String) {
        socket?.emit("set-username", username)
        Log.d(TAG, "Username set to: $username")
    }
    
    /**
     * The reply arrives as room-list or roomList and replaces rooms.
     */
    fun listRooms() {
        socket?.emit("list-rooms")
    }

    /**
     * Defaults to the remembered room; with none set, the blank id makes the call do nothing.
     */
    fun requestRoomInfo(roomId: String = currentRoomId.orEmpty()) {
        if (roomId.isBlank()) return
        socket?.emit("get-room-info", roomId)
    }
    
    /**
     * The given name is sent under the roomId key; the result comes back as room-creation or
     * roomCreation.
     */
    fun createRoom(roomName: String) {
        val roomData = JSONObject().apply {
            put("roomId", roomName)
        }
        socket?.emit("create-room", roomData)
    }
    
    /**
     * currentRoomId is set before the server answers, so join-response, room-info and presence
     * events for this room pass the room filter, and a reconnect rejoins it.
     */
    fun joinRoom(roomId: String) {
        currentRoomId = roomId
        socket?.emit("join-room", roomId)
    }
    
    /**
     * Clears the remembered room only if it is the one being left, so leaving some other id keeps
     * the current one for rejoin.
     */
    fun leaveRoom(roomId: String) {
        if (currentRoomId == roomId) {
            currentRoomId = null
        }
        socket?.emit("leave-room", roomId)
        // Local count update clamped at zero: 3 becomes 2, and 0 stays 0.
        _rooms.value = _rooms.value.map { room ->
            if (room.id == roomId) {
                room.copy(count = maxOf(0, room.count - 1))
            } else {
                room
            }
        }
        // The room, admin flag and participants are cleared at once, without waiting for the
        // server.
        _currentRoom.value = null
        _currentRoomIsAdmin.value = false
        _participants.value = emptyList()
        // After a 350 ms pause, a fresh list is requested; it replaces the locally adjusted count
        // with the server's.
        scope.launch {
            delay(350)
            listRooms()
        }
    }
    
    /**
     * Uses the room confirmed by join-response rather than currentRoomId, so nothing is sent
     * before the join succeeds or after leaveRoom. The local val shadows the field of the same
     * name.
     */
    fun sendOffer(targetUserId: String, offer: String) {
        val currentRoomId = _currentRoom.value?.id ?: return
        Log.d(TAG, "Sending offer to $targetUserId in room $currentRoomId")
        val offerData = JSONObject().apply {
            put("to", targetUserId)
            put("offer", JSONObject().apply {
                put("type", "offer")
                put("sdp", offer)
            })
            put("roomId", currentRoomId)
        }
        socket?.emit("offer", offerData)
        Log.d(TAG, "Offer emitted to $targetUserId")
    }
    
    /**
     * Mirrors sendOffer with type answer, and is likewise skipped without notice when there is no
     * current room.
     */
    fun sendAnswer(targetUserId: String, answer: String) {
        val currentRoomId = _currentRoom.value?.id ?: return
        Log.d(TAG, "Sending answer to $targetUserId in room $currentRoomId")
        val answerData = JSONObject().apply {
            put("to", targetUserId)
            put("answer", JSONObject().apply {
                put("type", "answer")
                put("sdp", answer)
            })
            put("roomId", currentRoomId)
        }
        socket?.emit("answer", answerData)
        Log.d(TAG, "Answer emitted to $targetUserId")
    }
    
    /**
     * A candidate string starting with "{" is parsed and nested as a JSON object, the same form
     * the ice-candidate handler forwards; any other string is sent as plain text. Malformed text
     * that starts with "{" makes JSONObject throw out of this method.
     */
    fun sendIceCandidate(targetUserId: String, candidate: String) {
        val currentRoomId = _currentRoom.value?.id ?: return
        val candidateData = JSONObject().apply {
            put("to", targetUserId)
            put("candidate", if (candidate.startsWith("{")) JSONObject(candidate) else candidate)
            put("roomId", currentRoomId)
        }
        socket?.emit("ice-candidate", candidateData)
    }
    
    /**
     * The text is sent under both message and content, and the room under both room and roomId.
     * With no remembered room, neither room key is added.
     */
    fun sendChatMessage(message: String) {
        val messageData = JSONObject().apply {
            put("message", message)
            put("content", message)
            currentRoomId?.let { roomId ->
                put("room", roomId)
                put("roomId", roomId)
            }
        }
        socket?.emit("chat-message", messageData)
    }

    /**
     * Defaults cover a missing object (leader-led, no leader, no talkers), a missing mode, and a
     * leaderId of 0 or absent, which becomes null.
     */
    private fun parseRoomState(roomStateJson: JSONObject?): RoomState {
        if (roomStateJson == null) {
            return RoomState("leader-led", null, emptyList())
        }

        val allowedTalkers = mutableListOf<String>()
        val talkersJson = roomStateJson.optJSONArray("allowedTalkers")
        if (talkersJson != null) {
            for (i in 0 until talkersJson.length()) {
                // Each entry is turned into a string whatever its JSON type, so a numeric 42
                // becomes "42".
                allowedTalkers.add(talkersJson.opt(i).toString())
            }
        }

        return RoomState(
            mode = roomStateJson.optString("mode", "leader-led"),
            leaderId = roomStateJson.optInt("leaderId").takeIf { it != 0 },
            allowedTalkers = allowedTalkers
        )
    }
    
    // WebRTC event types
    sealed class WebRTCEvent {
        /**
         * Incoming offer from senderId, carrying only the SDP text.
         */
        data class Offer(val senderId: String, val username: String, val offer: String) : WebRTCEvent()
        /**
         * Incoming answer from senderId, carrying only the SDP text.
         */
        data class Answer(val senderId: String, val answer: String) : WebRTCEvent()
        /**
         * Received candidate, given as the JSON text of its object.
         */
        data class IceCandidate(val senderId: String, val candidate: String) : WebRTCEvent()
        /**
         * Sent for peer-left and for peers missing from a room-presence update.
         */
        data class PeerLeft(val peerId: String) : WebRTCEvent()
        /**
         * Asks the WebRTC side to start an offer to this peer; emitted only when
         * shouldInitiateOffer is true.
         */
        data class CreateOfferForPeer(val peerId: String, val username: String) : WebRTCEvent()
        /**
         * Mute flag from member-permissions-changed, false when it is absent.
         */
        data class AdminMuteChanged(val muted: Boolean) : WebRTCEvent()
        /**
         * Multicast endpoint, parsed room state and the authenticated user id, which may be null.
         */
        data class InitializeMulticastAudio(val multicastInfo: MulticastInfo, val roomState: RoomState, val currentUserId: Int?) : WebRTCEvent()
    }
}
