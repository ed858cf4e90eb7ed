/*
 * Runs VideoCallActivity end to end against a live backend with a second participant. Before each
 * test, a raw-socket peer creates and joins the room, PeerSignalling answers WebRTC on its behalf,
 * and the app's freshly registered user starts the call. Tests drive the call's buttons and check
 * the results on screen, in the activity's private WebRTCManager and MulticastRoomManager read by
 * reflection, in the SocketManager singleton, or in the events the peer receives. tearDown
 * destroys the activity, drains the main looper, and releases the peer's socket and WebRTC.
 */
package com.cydatra.ui

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.awaitTrue
import com.cydatra.data.models.RoomMemberPermissions
import com.cydatra.data.models.UpdateRoomMemberRequest
import com.cydatra.data.socket.SocketManager
import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.services.AudioOutputRoute
import com.cydatra.services.MulticastRoomManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(AndroidJUnit4::class)
class VideoCallActivityTest {
    // Effects run on a test dispatcher that [waitFor] moves along on this (the main) thread, so
    // they resume on the main thread as they do on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()
    private val roomId = "call-${System.nanoTime() % 100_000_000}"
    private lateinit var peer: RawClient
    private lateinit var signalling: PeerSignalling
    private lateinit var username: String
    private lateinit var call: ActivityController<VideoCallActivity>

    /**
     * Matches either visible text or a content description, because many controls are icons known
     * only by their description.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(message: String, condition: () -> Boolean) =
        awaitTrue(message = message) { compose.mainClock.advanceTimeBy(16); condition() }

    /**
     * The app's own socket id, which the peer's side uses as the key for this connection.
     */
    private fun appSocketId() = SocketManager.getInstance().socket!!.id()

    @Before
    fun joinCall() {
        setUpDevice(app)
        // Joining first, the peer creates the room and is its admin.
        peer = RawClient(Account.register("peer")).apply { emit("join-room", roomId); await("join-response") }
        // The signalling handlers are in place before the app joins, so the peer hears
        // new-peer-joined.
        signalling = PeerSignalling(app, peer, roomId)
        startCall(app, roomId).let { (name, controller) -> username = name; call = controller }
        waitFor("tiles for self and peer, mic on after the multicast join") {
            shows(username) && shows(peer.account.name) && shows("Mute microphone")
        }
    }

    @After
    fun tearDown() {
        // The activity may already be destroyed, so only a live one is taken down.
        if (!call.get().isDestroyed) call.pause().stop().destroy()
        // Runs what the destroyed activity left on the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
        peer.close()
        // The peer's WebRTCManager is separate from the app's and is released here.
        signalling.webRTC.release()
    }

    @Test
    fun joinShowsTilesForSelfAndPeerAndTheAboutDialog() {
        compose.onNodeWithContentDescription("About").performClick()
        waitFor("about dialog") { shows("Thousand Tongues") }
    }

    @Test
    fun offerAnswerAndIceExchangeWithThePeerCompletes() {
        val webRTC = call.get().privateField<WebRTCManager>("webRTCManager")
        // Both managers must reach a stable, connected state with remote media, each keyed by the
        // other side's socket id.
        waitFor("both sides stable and connected") {
            webRTC.isStableConnectedWithRemoteMedia(peer.socket.id()) &&
                signalling.webRTC.isStableConnectedWithRemoteMedia(appSocketId())
        }
        // The app's remote video tracks are keyed by the peer's socket id.
        assertTrue(peer.socket.id() in webRTC.remoteVideoTracks.value)
    }

    @Test
    fun micAndCameraTogglesChangeStateAndAdminMuteBlocksTheMic() {
        compose.onNodeWithContentDescription("Toggle Camera").performClick()
        // The camera state is read from the WebRTC manager, not from the button's label.
        waitFor("camera off") { !call.get().privateField<WebRTCManager>("webRTCManager").isVideoEnabled.value }
        compose.onNodeWithContentDescription("Mute microphone").performClick()
        waitFor("mic off") { shows("Unmute microphone") && shows("Mic off") }
        compose.onNodeWithContentDescription("Unmute microphone").performClick()
        waitFor("mic on again") { shows("Mute microphone") }

        runBlocking {
            // The peer, as room admin, mutes the app's user through the backend.
            app.container.repository.updateMember(
                peer.account.token, roomId, app.authRepository.userId, UpdateRoomMemberRequest(permissions = RoomMemberPermissions(muted = true))
            )
        }
        waitFor("admin mute") { shows("Room admin muted your microphone") && shows("Muted by admin") }
        // Tapping the mic while an admin mute is in force must not unmute it, either on screen or
        // in the multicast manager.
        compose.onNodeWithContentDescription("Room admin muted your microphone").performClick()
        waitFor("mic still muted") { shows("Muted by admin") }
        assertFalse(multicast().userMicEnabled.value)
    }

    @Test
    fun outputRouteCyclesAndVolumeReachesTheAudioService() {
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        // With an earpiece among the outputs, the route button can cycle from speaker to earpiece.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(earpiece))
        // Waits for the multicast manager to exist before the route button is tapped.
        waitFor("multicast manager") { call.get().privateField<MutableState<MulticastRoomManager?>>("multicastRoomManager").value != null }
        compose.onNodeWithText("Speaker").performClick()
        waitFor("earpiece") { shows("Ear") }
        assertEquals(AudioOutputRoute.EARPIECE, multicast().getOutputRoute())
        compose.onNodeWithText("Ear").performClick()
        waitFor("back to the speaker") { shows("Speaker") }

        compose.onNodeWithContentDescription("Volume").performClick()
        // Sets the slider through its semantics action, and the value must reach the audio service
        // as exactly 0.4f.
        compose.onNodeWithContentDescription("Output volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        waitFor("volume in the audio service") { multicast().getOutputVolume() == 0.4f }
    }

    @Test
    fun chatMessagesGoBothWays() {
        compose.onNodeWithContentDescription("Chat").performClick()
        compose.onNodeWithText("Message").performTextInput("hello from the app")
        compose.onNodeWithContentDescription("Send message").performClick()
        // The peer must receive the typed text as a chat-message event.
        peer.await("chat-message") { it.getString("message") == "hello from the app" }
        peer.emit("chat-message", JSONObject().put("message", "hello from the peer").put("roomId", roomId))
        // Incoming messages show as the sender's name, a colon and the text.
        waitFor("message from the peer shown") { shows("${peer.account.name}: hello from the peer") }
    }

    @Test
    fun minimizeExpandAndPictureInPicture() {
        compose.onNodeWithContentDescription("Minimize call").performClick()
        // While the call is minimized, the peer's tile is gone and only the expand control shows.
        waitFor("minimized") { shows("Expand call") && !shows(peer.account.name) }
        compose.onNodeWithText("Expand call").performClick()
        waitFor("expanded") { shows(peer.account.name) }
        // userLeaving delivers the user-leave hint, and the activity must enter picture-in-picture
        // from it.
        call.userLeaving()
        assertTrue(call.get().isInPictureInPictureMode)
    }

    @Test
    fun aNewTokenMidCallAddsNoSecondSignallingCollector() {
        // The subscriptionCount of SocketManager's private WebRTC event flow counts its
        // collectors.
        val collectors = SocketManager.getInstance().privateField<MutableSharedFlow<*>>("_webRtcEvents").subscriptionCount
        val before = collectors.value
        // Signing in again mid-call issues a new auth token, and the collector count must not grow
        // with it.
        runBlocking { app.authRepository.login("$username@example.test", "secret1").getOrThrow() }
        val end = System.currentTimeMillis() + 500
        // Nothing visible marks the token as handled, so the check waits half a second of wall
        // time.
        waitFor("the new token handled") { System.currentTimeMillis() > end }
        assertEquals(before, collectors.value)
    }

    @Test
    fun leaveSendsLeaveRoomAndFinishes() {
        // Read before leaving, because the peer's peer-left reports this id.
        val socketId = appSocketId()
        compose.onNodeWithContentDescription("Leave call").performClick()
        // The peer learns of the departure through its peer-left handler, and after that the
        // activity must be finishing.
        waitFor("peer sees the app leave") { socketId in signalling.peersLeft }
        assertTrue(call.get().isFinishing)
    }

    /**
     * Non-null only once the call has created its multicast manager.
     */
    private fun multicast() = call.get().privateField<MutableState<MulticastRoomManager?>>("multicastRoomManager").value!!
}
