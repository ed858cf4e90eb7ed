/*
 * Shared setup for call tests on Robolectric. It gives the device a camera and the call's
 * permissions, registers a fresh user who starts VideoCallActivity for a room, and builds a second
 * participant whose WebRTC signalling mirrors the app's. PeerSignalling connects its
 * WebRTCManager's listener to outgoing socket emits, and routes the socket's incoming offer,
 * answer and ICE events back into that manager, so a test can watch both ends of one connection
 * negotiate. Its handlers are registered in init, so a PeerSignalling built after the app joins
 * would miss new-peer-joined.
 */
package com.cydatra.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.domain.webrtc.WebRTCManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Reads a field by reflection. getDeclaredField looks only at the receiver's own runtime class,
 * not its superclasses, and the unchecked cast fails only where the caller uses the value.
 */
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
    // The nanoTime suffix, at most eight digits, keeps names and emails apart from accounts made
    // by other tests.
    val name = "caller${System.nanoTime() % 100_000_000}"
    // register returns a Result, and getOrThrow fails the test at once if registration fails.
    runBlocking { app.authRepository.register(name, "$name@example.test", "secret1").getOrThrow() }
    val intent = Intent(app, VideoCallActivity::class.java).putExtra("ROOM_ID", roomId).putExtra("ROOM_NAME", roomId)
    // setup() takes the activity through create, start, resume and visible before it returns.
    return name to Robolectric.buildActivity(VideoCallActivity::class.java, intent).setup()
}

/**
 * Runs WebRTC signalling for [client] with a WebRTCManager of its own, the way VideoCallActivity
 * does, and records the peers the server reports gone.
 */
internal class PeerSignalling(app: CydaTraApp, private val client: RawClient, private val roomId: String) {
    val webRTC = WebRTCManager(app).apply { initialize() }
    /**
     * Copy-on-write because socket callbacks add to the list off the test thread while the test
     * reads it.
     */
    val peersLeft = CopyOnWriteArrayList<String>()

    init {
        webRTC.setListener(object : WebRTCManager.WebRTCListener {
            override fun onOfferCreated(peerId: String, sdp: SessionDescription) = send("offer", "offer", peerId, sdp.json())
            override fun onAnswerCreated(peerId: String, sdp: SessionDescription) = send("answer", "answer", peerId, sdp.json())
            override fun onIceCandidate(peerId: String, candidate: IceCandidate) = send("ice-candidate", "candidate", peerId,
                JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
        })
        val socket = client.socket
        socket.on("peer-left") { peersLeft += (it[0] as JSONObject).getString("peerId") }
        // As SocketManager decides: the side with the greater socket id offers.
        socket.on("new-peer-joined") {
            val from = (it[0] as JSONObject).getString("from")
            // Compares socket ids as strings, so only the side with the greater id offers, and
            // only if createPeerConnection returned true.
            if (socket.id() > from && webRTC.createPeerConnection(from, "")) webRTC.createOffer(from)
        }
        socket.on("offer") {
            val data = it[0] as JSONObject
            val from = data.getString("from")
            webRTC.createPeerConnection(from, "")
            // createAnswer waits for the completion callback, because an answer needs the remote
            // offer in place first.
            webRTC.setRemoteDescription(from, SessionDescription(SessionDescription.Type.OFFER, data.getJSONObject("offer").getString("sdp"))) {
                webRTC.createAnswer(from)
            }
        }
        socket.on("answer") {
            val data = it[0] as JSONObject
            webRTC.setRemoteDescription(data.getString("from"), SessionDescription(SessionDescription.Type.ANSWER, data.getJSONObject("answer").getString("sdp")))
        }
        socket.on("ice-candidate") {
            val data = it[0] as JSONObject
            val candidate = data.getJSONObject("candidate")
            // IceCandidate takes sdpMid, then the line index, then the candidate string, which is
            // not the order in which send writes them.
            webRTC.addIceCandidate(data.getString("from"), IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")))
        }
    }

    /**
     * canonicalForm gives the lowercase "offer" or "answer" that the message's "type" carries.
     */
    private fun SessionDescription.json() = JSONObject().put("type", type.canonicalForm()).put("sdp", description)

    private fun send(event: String, key: String, peerId: String, payload: JSONObject) {
        // Every message carries the target peer under "to", the payload under its event's key, and
        // the room id.
        client.emit(event, JSONObject().put("to", peerId).put(key, payload).put("roomId", roomId))
    }
}
