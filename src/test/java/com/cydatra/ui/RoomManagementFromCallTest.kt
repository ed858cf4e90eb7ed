/*
 * End-to-end check that a room's admin can edit its settings from inside a call. The app's user
 * creates the room by joining first, a raw-socket member joins, and the Room Management sheet
 * opened from the call saves a new title and message. The result is checked in the live room state
 * held by the SocketManager singleton and in the backend's room management data.
 */
package com.cydatra.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.awaitTrue
import com.cydatra.data.socket.SocketManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h4000dp")
class RoomManagementFromCallTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()
    private val roomId = "vespers-${System.nanoTime() % 100_000_000}"

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Each poll first moves the compose clock on by one 16 ms frame, because on the
     * StandardTestDispatcher effects and recomposition run only when the clock advances.
     */
    private fun waitFor(message: String, condition: () -> Boolean) =
        awaitTrue(message = message) { compose.mainClock.advanceTimeBy(16); condition() }

    @Test
    fun adminEditsAndSavesTheRoomSettingsFromTheCall() {
        setUpDevice(app)
        // Joining first, the app's user creates the room and is its admin.
        val call = startCall(app, roomId).second
        val manager = SocketManager.getInstance()
        // Both the room id and the admin flag must hold before the sheet's button is tapped.
        waitFor("admin in the call") { manager.currentRoom.value?.id == roomId && manager.currentRoomIsAdmin.value }
        RawClient(Account.register("member")).use { member ->
            member.emit("join-room", roomId)
            member.await("join-response")
            compose.onNodeWithContentDescription("Room Management").performClick()
            // The member's name shows on its call tile and, once loaded, in the sheet.
            waitFor("sheet loaded") { count("Members") == 1 && count(member.account.name) == 2 }
            // Before any edit, the title field holds the room id, which is the display name of a
            // room made by joining it.
            compose.onNodeWithText("Title").assert(hasText(roomId))

            compose.onNodeWithText("Title").performTextReplacement("Evening Prayer")
            compose.onNodeWithText("Message Text").performTextReplacement("Welcome all")
            compose.onNodeWithText("Save Room").performClick()
            waitFor("room-settings-changed in the call") { manager.currentRoom.value?.settings?.messageVideo?.message == "Welcome all" }
            // Reads the backend with the app user's own token to check what the save stored.
            val room = runBlocking { app.container.repository.getRoomManagement(app.authRepository.authToken.value!!, roomId) }.room
            assertEquals("Evening Prayer", room.displayName)
            assertEquals("Welcome all", room.settings.messageVideo.message)
        }
        // Destroys the call and drains the main looper, so work the destroy posted does not spill
        // into later tests.
        call.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
