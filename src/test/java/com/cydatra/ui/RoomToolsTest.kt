/*
 * Exercises the call screen's room tools against a live backend, with each test starting
 * VideoCallActivity for a fresh room through joinCall. Controls are found by substring text and
 * clicked through their semantics action. Each outcome is polled with waitFor, either on screen or
 * in the room state that SocketManager holds. A shadow MediaRecorder leaves a real file behind so
 * recording can be checked on disk. WebViews are found by walking the activity's views, to see
 * what the worship bot loads. tearDown destroys the call and drains the main looper between tests.
 */
package com.cydatra.ui

import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.awaitTrue
import com.cydatra.data.models.RoomMediaSetting
import com.cydatra.data.models.RoomMediaTrack
import com.cydatra.data.models.RoomMessageSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.models.UpdateRoomRequest
import com.cydatra.data.socket.SocketManager
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** Robolectric's MediaRecorder writes nothing; this one leaves the output file on stop. */
@Implements(MediaRecorder::class)
class FileWritingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    public override fun stop() {
        super.stop()
        // Writes 64 bytes to the recorder's output path after the shadow's own stop has run, so
        // the recording test finds a file that is not empty.
        File(outputPath).writeBytes(ByteArray(64))
    }
}

/** The room tools of the call screen: choir controls, recording, worship bot and marquee. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [FileWritingMediaRecorder::class])
class RoomToolsTest {
    // Effects run on a test dispatcher that waitFor moves along on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()
    private val roomId = "tools-${System.nanoTime() % 100_000_000}"
    private lateinit var call: ActivityController<VideoCallActivity>

    /**
     * substring = true lets labels that carry a changing figure, such as a duration or an address,
     * match on their fixed part.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Calls the node's click action directly instead of sending a touch, so the node needs no
     * on-screen position.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performSemanticsAction(SemanticsActions.OnClick)
    private fun waitFor(message: String, condition: () -> Boolean) =
        awaitTrue(message = message) { compose.mainClock.advanceTimeBy(16); condition() }
    /**
     * Null until the room and its settings have arrived.
     */
    private fun music() = SocketManager.getInstance().currentRoom.value?.settings?.backgroundMusic

    /** Starts the call; the app's user opens a new room and so leads it, unless [owner] made it. */
    private fun joinCall(owner: RawClient? = null) {
        call = startCall(app, roomId).second
        // "Bot Off" on screen shows that the room tools have rendered.
        waitFor("in the room") { SocketManager.getInstance().currentRoom.value?.id == roomId && shows("Bot Off") }
        // The app's user is admin exactly when no owner created the room first.
        assertEquals(owner == null, SocketManager.getInstance().currentRoomIsAdmin.value)
    }

    private fun saveSettings(token: String, settings: RoomSettings) = runBlocking {
        app.container.repository.updateRoom(token, roomId, UpdateRoomRequest(settings = settings))
    }

    /**
     * Walks the activity's view tree depth-first and collects every WebView in it.
     */
    private fun webViews(view: View = call.get().window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Before
    fun setUp() = setUpDevice(app)

    @After
    fun tearDown() {
        // The call may never have been set if a test failed before joinCall, or it may already be
        // destroyed.
        if (::call.isInitialized && !call.get().isDestroyed) call.pause().stop().destroy()
        // What the destroy posted runs now, or the next test's compose rule never gets idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun leaderSetsTheRoomModeAndThePanelShowsItWithTheDebugFigures() {
        joinCall()
        tap("Choir controls")
        waitFor("panel") { shows("Room mode: leader-led") && shows("User id: ${app.authRepository.userId}") }
        // Only the loopback host of the multicast address is checked; the port after the colon is
        // not.
        assertTrue(shows("Multicast address: 127.0.0.1:"))
        tap("open-mic")
        waitFor("new mode shown") { shows("Room mode: open-mic") }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun dPadDownFromTheCloseButtonMovesFocusIntoTheChoirControls() {
        joinCall()
        tap("Choir controls")
        waitFor("panel") { shows("Room mode: leader-led") }
        val close = compose.onNodeWithContentDescription("Close room controls")
        // The panel takes focus itself as it opens; the close button takes it from there.
        waitFor("close button focused") { close.performSemanticsAction(SemanticsActions.RequestFocus); runCatching { close.assertIsFocused() }.isSuccess }
        close.performKeyInput { pressKey(Key.DirectionDown) }
        // Exactly one node holds focus and it is not the close button, so focus moved rather than
        // being lost.
        waitFor("focus moved down") { compose.onAllNodes(isFocused()).fetchSemanticsNodes().size == 1 && runCatching { close.assertIsNotFocused() }.isSuccess }
    }

    @Test
    fun aSingersTransmitRequestIsGrantedAndRevokedFromThePanel() {
        joinCall()
        RawClient(Account.register("singer")).use { singer ->
            singer.emit("join-room", roomId)
            singer.await("join-response")
            tap("Choir controls")
            // The singer asks to transmit over its own socket, and the leader's panel must list
            // the request by the singer's name.
            singer.emit("request-tx", JSONObject().put("roomId", roomId))
            waitFor("request shown") { shows("${singer.account.name} asks to transmit") }
            tap("Grant")
            // The grant must reach the singer as a tx-granted event before the panel is checked
            // again.
            singer.await("tx-granted")
            // The talker list shows account ids, not names, and the request line is gone once the
            // request is granted.
            waitFor("singer listed as talker") { shows("Talker ${singer.account.id}") && !shows("asks to transmit") }
            tap("Revoke")
            waitFor("talker revoked") { !shows("Talker ${singer.account.id}") }
        }
    }

    @Test
    fun recordingLeavesAFileAndTheLabelShowsTheDuration() {
        joinCall()
        tap("Record")
        // The label counts while recording; reaching one second shows that its timer moves.
        waitFor("duration shown") { shows("Stop REC 00:00:01") }
        tap("Stop REC")
        waitFor("stopped") { shows("Record") && !shows("Stop REC") }
        // listFiles returns null when the folder is missing; orEmpty turns that into an empty
        // list, and single then fails.
        val files = File(app.getExternalFilesDir(null), "Recordings").listFiles().orEmpty()
        assertTrue(files.single().length() > 0)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files.single().name))
    }

    @Test
    fun adminTurnsTheWorshipBotOnAndATracksEndAdvancesThePlaylist() {
        joinCall()
        val tracks = listOf(RoomMediaTrack(1, "Psalm", "http://127.0.0.1/psalm.mp3"), RoomMediaTrack(2, "Hymn", "http://127.0.0.1/hymn.mp3"))
        // Saves a two-track looping playlist as the app's user, who leads this room.
        saveSettings(app.authRepository.authToken.value!!, RoomSettings(backgroundMusic = RoomMediaSetting(sourceType = "playlist", playbackMode = "loop", playlist = tracks)))
        waitFor("playlist in the room") { music()?.playlist?.size == 2 }
        tap("Bot Off")
        waitFor("bot on, its tile playing the first track") {
            music()?.enabled == true && shows("Bot On") && shows("Worship Bot") &&
                webViews().any { shadowOf(it).lastLoadedUrl.orEmpty().contains(Uri.encode(tracks[0].url)) }
        }
        (shadowOf(webViews().single()).getJavascriptInterface("WorshipBot") as WorshipBotBridge).onEnded()
        waitFor("next track") {
            // The end of a track moves the selection to track 2, and the tile loads the second
            // URL.
            music()?.selectedTrackId == 2 && webViews().any { shadowOf(it).lastLoadedUrl.orEmpty().contains(Uri.encode(tracks[1].url)) }
        }
    }

    @Test
    fun aMembersToggleChangesNothing() {
        RawClient(Account.register("owner")).use { owner ->
            owner.emit("create-room", JSONObject().put("roomId", roomId))
            owner.emit("join-room", roomId)
            owner.await("join-response")
            joinCall(owner)
            tap("Bot Off")
            tap("Marquee Off")
            // Nothing on screen marks the clicks as handled, so they get half a second of wall
            // time.
            val end = System.currentTimeMillis() + 500
            waitFor("the clicks handled") { System.currentTimeMillis() > end }
            val settings = runBlocking { app.container.repository.getRoomManagement(owner.account.token, roomId) }.room.settings
            // Read with the owner's token: the member's taps switched on neither music nor the
            // marquee.
            assertFalse(settings.backgroundMusic.enabled || settings.messageVideo.enabled)
        }
    }

    @Test
    fun marqueeOnShowsTheRoomsMessage() {
        joinCall()
        saveSettings(app.authRepository.authToken.value!!, RoomSettings(messageVideo = RoomMessageSetting(message = "Peace be with you")))
        waitFor("message saved") { SocketManager.getInstance().currentRoom.value?.settings?.messageVideo?.message == "Peace be with you" }
        // Saving a message does not show it; it stays hidden until the marquee is toggled on.
        assertFalse(shows("Peace be with you"))
        tap("Marquee Off")
        waitFor("marquee shown") { shows("Marquee On") && shows("Peace be with you") }
        tap("Marquee On")
        waitFor("marquee off") { shows("Marquee Off") && !shows("Peace be with you") }
    }
}
