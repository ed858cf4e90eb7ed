package com.cydatra.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.cydatra.BuildConfig
import com.cydatra.CydaTraApp
import com.cydatra.data.api.RetrofitClient
import com.cydatra.data.models.RegisterRequest
import com.cydatra.domain.webrtc.WebRTCManager
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

private fun uniqueName(prefix: String) = "$prefix${System.nanoTime() % 100_000_000}"

/** Idles the main looper until [condition] holds, failing after [timeoutMs]. */
internal fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(20)
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.privateField(name: String): T =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Gives the device a camera and grants the call's permissions. */
internal fun setUpDevice(app: CydaTraApp) {
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
}

/**
 * Registers and signs in the app's user and starts VideoCallActivity as the rooms screen does.
 * Returns the user's name and the activity.
 */
internal fun startCall(app: CydaTraApp, roomId: String): Pair<String, ActivityController<VideoCallActivity>> {
    val name = uniqueName("caller")
    runBlocking { app.authRepository.register(name, "$name@example.test", "secret123").getOrThrow() }
    val intent = Intent(app, VideoCallActivity::class.java).putExtra("ROOM_ID", roomId).putExtra("ROOM_NAME", roomId)
    return name to Robolectric.buildActivity(VideoCallActivity::class.java, intent).setup()
}

/**
 * A second user on its own socket.io client: it registers, creates the room (so it is the room's
 * admin) and joins it, records what the server sends it, and answers WebRTC signalling with a
 * WebRTCManager of its own, the way VideoCallActivity does.
 */
internal class SecondClient(context: Context, private val roomId: String) {
    val name = uniqueName("peer")
    val auth = runBlocking { RetrofitClient.apiService.register(RegisterRequest(name, "$name@example.test", "secret123")).body()!! }
    val socket: Socket = IO.socket(BuildConfig.SERVER_URL, IO.Options().apply { transports = arrayOf("websocket"); forceNew = true })
    val webRTC = WebRTCManager(context).apply { initialize() }
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    init {
        webRTC.setListener(object : WebRTCManager.WebRTCListener {
            override fun onOfferCreated(peerId: String, sdp: SessionDescription) = send("offer", "offer", peerId, sdp.json())
            override fun onAnswerCreated(peerId: String, sdp: SessionDescription) = send("answer", "answer", peerId, sdp.json())
            override fun onIceCandidate(peerId: String, candidate: IceCandidate) = send("ice-candidate", "candidate", peerId,
                JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
        })
        socket.on(Socket.EVENT_CONNECT) { socket.emit("auth-token", JSONObject().put("token", auth.token)) }
        socket.on("auth-response") { socket.emit("create-room", JSONObject().put("roomId", roomId)) }
        socket.on("room-creation") { socket.emit("join-room", roomId) }
        for (event in listOf("join-response", "new-peer-joined", "offer", "answer", "ice-candidate", "chat-message", "peer-left")) {
            socket.on(event) { args -> (args[0] as JSONObject).let { received += event to it; signal(event, it) } }
        }
        socket.connect()
    }

    fun hasReceived(event: String, predicate: (JSONObject) -> Boolean = { true }) =
        received.any { it.first == event && predicate(it.second) }

    fun close() {
        socket.disconnect()
        webRTC.release()
    }

    private fun SessionDescription.json() = JSONObject().put("type", type.canonicalForm()).put("sdp", description)

    private fun send(event: String, key: String, peerId: String, payload: JSONObject) {
        socket.emit(event, JSONObject().put("to", peerId).put(key, payload).put("roomId", roomId))
    }

    private fun signal(event: String, data: JSONObject) {
        val from = data.optString("from")
        when (event) {
            // As SocketManager decides: the side with the greater socket id offers.
            "new-peer-joined" -> if (socket.id() > from && webRTC.createPeerConnection(from, "")) webRTC.createOffer(from)
            "offer" -> {
                webRTC.createPeerConnection(from, "")
                val offer = SessionDescription(SessionDescription.Type.OFFER, data.getJSONObject("offer").getString("sdp"))
                webRTC.setRemoteDescription(from, offer) { webRTC.createAnswer(from) }
            }
            "answer" -> webRTC.setRemoteDescription(from, SessionDescription(SessionDescription.Type.ANSWER, data.getJSONObject("answer").getString("sdp")))
            "ice-candidate" -> data.getJSONObject("candidate").let {
                webRTC.addIceCandidate(from, IceCandidate(it.getString("sdpMid"), it.getInt("sdpMLineIndex"), it.getString("candidate")))
            }
        }
    }
}
