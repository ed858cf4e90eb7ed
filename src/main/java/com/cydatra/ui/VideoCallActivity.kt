/*
 * Runs a room video call: it checks for the media permissions, builds a WebRTC manager whose
 * offers, answers and ICE candidates go out through a shared socket manager, then connects that
 * socket with a fresh token and joins the room. Socket events then drive the peer connections:
 * incoming offers get answers, offer requests produce offers, candidates are parsed from JSON and
 * departures close connections. When the server starts multicast audio, a Wi-Fi multicast lock is
 * taken and WebRTC audio is turned off. Admin mute turns local audio off on both paths. Compose
 * state holders let the screen recompose when the socket, the multicast manager or the mute flag
 * change, and teardown releases WebRTC and multicast resources while the socket stays connected.
 */
package com.cydatra.ui

import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.cydatra.CydaTraApp
import com.cydatra.data.socket.SocketManager
import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.services.MulticastRoomManager
import com.cydatra.ui.theme.CydaTraTheme
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class VideoCallActivity : ComponentActivity() {
    
    private var roomId: String = ""
    private var roomName: String = ""
    /**
     * Makes sure leaveRoom is sent at most once for this activity, even if the leave callback
     * fires more than once.
     */
    private var hasLeftRoom = false
    
    /**
     * Assigned only in initializeWebRTC, which may run later from the permission callback, so
     * teardown code checks isInitialized before touching it.
     */
    private lateinit var webRTCManager: WebRTCManager
    /**
     * Held in Compose state because it is assigned inside LaunchedEffect after the first
     * composition, and the screen must recompose to receive it.
     */
    private val socketManager = mutableStateOf<SocketManager?>(null)
    private val multicastRoomManager = mutableStateOf<MulticastRoomManager?>(null)
    /**
     * Not Compose state because the UI never reads it. It is non-null only between
     * acquireMulticastLock and releaseMulticastLock.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private val isPipModeEnabled = mutableStateOf(false)
    private val adminMuted = mutableStateOf(false)
    
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started. If any requested permission is denied, the activity closes instead of starting a
     * call.
     */
    private val permissionLauncher = registerForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.all { it.value }
        if (allGranted) {
            initializeWebRTC()
        } else {
            finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep screen on during video call
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Absent extras become empty strings and are passed on unchanged, so a missing ROOM_ID
        // reaches joinRoom as an empty string.
        roomId = intent.getStringExtra("ROOM_ID") ?: ""
        roomName = intent.getStringExtra("ROOM_NAME") ?: ""
        
        // Both branches reach initializeWebRTC only once every permission from mediaPermissions is
        // granted.
        if (checkPermissions()) {
            initializeWebRTC()
        } else {
            requestPermissions()
        }
    }
    
    private fun checkPermissions(): Boolean {
        return mediaPermissions().all {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    private fun requestPermissions() {
        permissionLauncher.launch(mediaPermissions())
    }

    private fun mediaPermissions(): Array<String> {
        // RECORD_AUDIO is always requested. CAMERA is added only on devices that report any
        // camera. The check and the launcher both use this list, so they always agree on what is
        // needed.
        val permissions = mutableListOf(android.Manifest.permission.RECORD_AUDIO)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            permissions.add(android.Manifest.permission.CAMERA)
        }
        return permissions.toTypedArray()
    }
    
    private fun initializeWebRTC() {
        val app = application as CydaTraApp
        
        // The listener below sends through socketManager.value with a safe call, so any SDP or
        // candidate produced before the socket manager is assigned is silently dropped.
        webRTCManager = WebRTCManager(this)
        webRTCManager.initialize()
        
        webRTCManager.setListener(object : WebRTCManager.WebRTCListener {
            override fun onOfferCreated(peerId: String, sdp: SessionDescription) {
                socketManager.value?.sendOffer(peerId, sdp.description)
            }
            
            override fun onAnswerCreated(peerId: String, sdp: SessionDescription) {
                socketManager.value?.sendAnswer(peerId, sdp.description)
            }
            
            override fun onIceCandidate(peerId: String, candidate: IceCandidate) {
                // Uses the same three keys that the IceCandidate event branch parses, so both ends
                // share one candidate format.
                val candidateJson = JSONObject().apply {
                    put("candidate", candidate.sdp)
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                }
                socketManager.value?.sendIceCandidate(peerId, candidateJson.toString())
            }
        })
        
        // Ensures setContent runs on the main thread whichever path called initializeWebRTC.
        runOnUiThread {
            setContent {
                val token by app.authRepository.authToken.collectAsState()
                val currentUsername by app.authRepository.username.collectAsState()
                
                // Runs once both token and username are present, not again when a refresh changes
                // the token; the activity closes if no valid token can be obtained.
                LaunchedEffect(token != null && currentUsername != null) {
                    if (token != null && currentUsername != null) {
                        val freshToken = app.authRepository.getValidToken()
                        if (freshToken != null) {
                            // A process-wide shared instance, which is why onDestroy leaves it
                            // connected.
                            val manager = SocketManager.getInstance()
                            socketManager.value = manager
                            
                            // Starts the event collectors before connect is called, so they are
                            // already running when the room is joined.
                            setupSocketListeners()
                            
                            // The multicast manager needs manager.socket, which is only usable
                            // once connected, so it is created in this callback before joining the
                            // room.
                            manager.connect(freshToken) {
                                ensureMulticastRoomManager(manager)
                                manager.joinRoom(roomId)
                            }
                        } else {
                            finish()
                        }
                    }
                }
                
                CydaTraTheme {
                    VideoCallScreen(
                        roomName = roomName,
                        roomId = roomId,
                        webRTCManager = webRTCManager,
                        multicastRoomManager = multicastRoomManager.value,
                        socketManager = socketManager.value,
                        currentUsername = currentUsername,
                        adminMuted = adminMuted.value,
                        onLeaveRoom = { leaveRoomAndFinish() }
                    )
                }
            }
        }
    }

    /**
     * Sends leaveRoom once, releases WebRTC, then closes the activity. Multicast cleanup and lock
     * release happen later in onDestroy.
     */
    private fun leaveRoomAndFinish() {
        if (!hasLeftRoom) {
            hasLeftRoom = true
            socketManager.value?.leaveRoom(roomId)
        }
        if (::webRTCManager.isInitialized) {
            webRTCManager.release()
        }
        finish()
    }
    
    /**
     * Both collectors run in lifecycleScope, so they are cancelled when the activity is destroyed.
     */
    private fun setupSocketListeners() {
        val manager = socketManager.value ?: return
        
        lifecycleScope.launch {
            // Only logs participants; peer connections are created from the webRtcEvents stream
            // below.
            manager.participants.collect { users ->
                users.forEach { user ->
                    if (!webRTCManager.localVideoTrack.toString().contains(user.userId)) {
                        Log.d("VideoCallActivity", "Participant ${user.username} detected, waiting for offer")
                    }
                }
            }
        }
        
        lifecycleScope.launch {
            manager.webRtcEvents.collect { event ->
                when (event) {
                    is SocketManager.WebRTCEvent.Offer -> {
                        Log.d("VideoCallActivity", "[OFFER RECEIVED] from ${event.senderId} (${event.username})")
                        // A peer that is already stable with remote media is not renegotiated.
                        // Otherwise the offer is processed even when a connection already exists.
                        if (webRTCManager.isStableConnectedWithRemoteMedia(event.senderId)) {
                            Log.d("VideoCallActivity", "[OFFER] Ignoring duplicate offer from stable connected peer ${event.senderId}")
                            return@collect
                        }
                        val created = webRTCManager.createPeerConnection(event.senderId, event.username)
                        if (created) {
                            Log.d("VideoCallActivity", "[OFFER] New peer connection created for ${event.senderId}")
                        } else {
                            Log.d("VideoCallActivity", "[OFFER] Peer connection already exists for ${event.senderId}, will still process offer")
                        }
                        val sdp = SessionDescription(
                            SessionDescription.Type.OFFER,
                            event.offer
                        )
                        // The answer is created only after the remote offer has been applied,
                        // because an answer is built against it. It is then sent by the
                        // onAnswerCreated callback.
                        webRTCManager.setRemoteDescription(event.senderId, sdp) {
                            webRTCManager.createAnswer(event.senderId)
                            Log.d("VideoCallActivity", "[OFFER] Answer created and will be sent to ${event.senderId}")
                        }
                    }
                    is SocketManager.WebRTCEvent.Answer -> {
                        Log.d("VideoCallActivity", "Received answer from ${event.senderId}")
                        val sdp = SessionDescription(
                            SessionDescription.Type.ANSWER,
                            event.answer
                        )
                        // Completes a negotiation that this side started in the CreateOfferForPeer
                        // branch.
                        webRTCManager.setRemoteDescription(event.senderId, sdp)
                    }
                    is SocketManager.WebRTCEvent.IceCandidate -> {
                        // A malformed or incomplete candidate is logged and dropped, and the
                        // collector keeps running for later events.
                        try {
                            val candidateObj = JSONObject(event.candidate)
                            val candidate = IceCandidate(
                                candidateObj.getString("sdpMid"),
                                candidateObj.getInt("sdpMLineIndex"),
                                candidateObj.getString("candidate")
                            )
                            webRTCManager.addIceCandidate(event.senderId, candidate)
                        } catch (e: Exception) {
                            Log.e("VideoCallActivity", "Error parsing ICE candidate: ${e.message}")
                        }
                    }
                    is SocketManager.WebRTCEvent.PeerLeft -> {
                        Log.d("VideoCallActivity", "Peer left: ${event.peerId}, closing connection")
                        webRTCManager.closePeerConnection(event.peerId)
                    }
                    is SocketManager.WebRTCEvent.CreateOfferForPeer -> {
                        Log.d("VideoCallActivity", "[EVENT] CreateOfferForPeer: ${event.peerId} (${event.username})")
                        if (webRTCManager.isStableConnectedWithRemoteMedia(event.peerId)) {
                            Log.d("VideoCallActivity", "[SKIP] Peer ${event.peerId} is already stable with remote media")
                            return@collect
                        }
                        // An offer is sent only when a new connection was just created, so an
                        // existing connection never gets a second offer from here.
                        val created = webRTCManager.createPeerConnection(event.peerId, event.username)
                        if (created) {
                            Log.d("VideoCallActivity", "[SUCCESS] Peer connection created for ${event.peerId}")
                            webRTCManager.createOffer(event.peerId)
                        } else {
                            Log.w("VideoCallActivity", "[SKIP] Peer connection already exists for ${event.peerId}")
                        }
                    }
                    is SocketManager.WebRTCEvent.AdminMuteChanged -> {
                        Log.d("VideoCallActivity", "[ROOM] Admin mute changed: ${event.muted}")
                        // Only a mute forces audio off. An unmute merely clears the flag and
                        // leaves both audio paths as they were until the user turns the mic back
                        // on.
                        adminMuted.value = event.muted
                        if (event.muted) {
                            webRTCManager.setLocalAudioEnabled(false)
                            multicastRoomManager.value?.setUserMicEnabled(false)
                        }
                    }
                    is SocketManager.WebRTCEvent.InitializeMulticastAudio -> {
                        Log.d(
                            "VideoCallActivity",
                            "[MULTICAST] Initializing audio: ${event.multicastInfo.multicastIp}:${event.multicastInfo.port}"
                        )
                        // Takes the lock before joining so multicast packets are received over
                        // Wi-Fi.
                        acquireMulticastLock()
                        // Falls back to the app's own user id when the event carries none.
                        val userId = event.currentUserId ?: (application as CydaTraApp).getCurrentUserIdSync()
                        Log.d("VideoCallActivity", "[MULTICAST] Using userId=$userId roomMode=${event.roomState.mode} allowed=${event.roomState.allowedTalkers}")
                        // Does nothing if the multicast manager was never created, for example
                        // when the socket was null at connect time.
                        multicastRoomManager.value?.joinRoom(event.multicastInfo, event.roomState, userId)
                        val multicastEnabled = !adminMuted.value
                        multicastRoomManager.value?.setUserMicEnabled(multicastEnabled)
                        // WebRTC audio is turned off so the voice travels only over multicast. The
                        // multicast mic stays off while admin mute is set.
                        webRTCManager.setLocalAudioEnabled(false)
                    }
                }
            }
        }
    }

    /**
     * Idempotent: an existing manager is kept. If the socket is null, no manager is created and
     * later multicast calls become no-ops.
     */
    private fun ensureMulticastRoomManager(manager: SocketManager) {
        if (multicastRoomManager.value != null) return
        val socket = manager.socket ?: return
        multicastRoomManager.value = MulticastRoomManager(socket, this)
    }

    private fun acquireMulticastLock() {
        if (multicastLock?.isHeld == true) return
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        multicastLock = wifiManager?.createMulticastLock("CydaTraMulticast")?.apply {
            // Not reference counted, so a single release frees it. The isHeld check above also
            // keeps it from being acquired twice.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseMulticastLock() {
        if (multicastLock?.isHeld == true) {
            multicastLock?.release()
        }
        // Cleared even when the lock was not held, so the next acquire creates a fresh lock.
        multicastLock = null
    }
    
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving by Home or a similar action moves the call into picture-in-picture instead of
        // hiding it.
        enterPipMode()
    }
    
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isPipModeEnabled.value = isInPictureInPictureMode
        Log.d("VideoCallActivity", "PiP mode changed: $isInPictureInPictureMode")
    }
    
    private fun enterPipMode() {
        // Picture-in-picture needs API 26. Auto-enter and seamless resize are added from API 31.
        // Any failure is logged, and the activity then leaves normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val pipParamsBuilder = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pipParamsBuilder.setAutoEnterEnabled(true)
                    pipParamsBuilder.setSeamlessResizeEnabled(true)
                }
                
                enterPictureInPictureMode(pipParamsBuilder.build())
            } catch (e: Exception) {
                Log.e("VideoCallActivity", "Error entering PiP mode: ${e.message}")
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Clear FLAG_KEEP_SCREEN_ON when leaving the call
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Don't disconnect socket here
        Log.d("VideoCallActivity", "onDestroy called - releasing WebRTC but keeping socket connected")
        // Runs on every destroy, including after leaveRoomAndFinish. The multicast room and lock
        // are released here, but the shared socket is kept.
        if (::webRTCManager.isInitialized) {
            webRTCManager.release()
        }
        multicastRoomManager.value?.cleanup()
        releaseMulticastLock()
    }
}
