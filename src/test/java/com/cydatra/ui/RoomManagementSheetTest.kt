/*
 * Drives RoomManagementSheet on its own in a ComponentActivity, against a live backend. Each test
 * instance registers an admin and a guest, who both join a fresh room over raw sockets. The sheet
 * is then opened with the admin's token. Outcomes are checked through getRoomManagement, polled
 * until the change lands, and through the events the guest's socket receives.
 */
package com.cydatra.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.ui.screens.declaringComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class RoomManagementSheetTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = declaringComponentActivity(rule)
    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()
    /**
     * Field initializers run for every test, because JUnit builds a new instance each time, so
     * every test gets its own accounts and room.
     */
    private val admin = Account.register("admin")
    /**
     * The admin's id in the name keeps each test's room apart.
     */
    private val roomId = "Matins ${admin.id}"
    // The first to join a room that does not exist yet becomes its admin.
    private val adminClient = RawClient(admin).apply { emit("join-room", roomId); await("join-response") }
    /**
     * The guest joins after the admin, so it enters the room as a plain member.
     */
    private val guest = RawClient(Account.register("guest")).apply { emit("join-room", roomId); await("join-response") }

    @After
    fun close() {
        guest.close()
        adminClient.close()
    }

    private fun management() = runBlocking { app.container.repository.getRoomManagement(admin.token, roomId) }

    private fun openSheet() {
        // The trailing lambda does nothing; MaterialTheme and Column give the sheet a theme and a
        // column parent.
        rule.setContent { MaterialTheme { Column { RoomManagementSheet(roomId, admin.token) {} } } }
        // The guest's name appears only after the members have loaded, so the sheet is ready once
        // this returns.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(guest.account.name).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun roleChangeAndMuteReachTheBackendAndTheMember() {
        openSheet()
        // Members are listed admin first; the guest's chips and switch come last.
        rule.onAllNodesWithText("admin")[1].performClick()
        // Polls the backend rather than the screen, which proves the role change was stored.
        rule.waitUntil(10_000) { management().members.single { it.userId == guest.account.id }.role == "admin" }
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.waitUntil(10_000) { management().members.single { it.userId == guest.account.id }.permissions.muted }
        // The guest's own socket must also receive the change, with muted set to true.
        guest.await("member-permissions-changed") { it.getJSONObject("permissions").getBoolean("muted") }
    }

    @Test
    fun musicSwitchedOnIsSavedWithItsStartTime() {
        openSheet()
        // Picks the one switch that sits beside the music label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Background Worship Music"))).performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { management().room.settings.backgroundMusic.enabled }
        // Turning music on must also stamp a start time; orEmpty makes a null time fail as blank.
        assertTrue(management().room.settings.backgroundMusic.playbackStartedAt.orEmpty().isNotBlank())
    }

    @Test
    fun blankTitleDisablesSaveAndAFailedSaveKeepsTheEdits() {
        openSheet()
        rule.onNodeWithText("Title").performTextReplacement("")
        // A blank title alone disables Save, without any call to the server.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Title").performTextReplacement("Compline")
        // A value of 0 gets past the form, and the server rejects it, which drives the failed-save
        // path.
        rule.onNodeWithText("Max Participants").performTextReplacement("0")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("maxParticipants must be a positive integer").fetchSemanticsNodes().isNotEmpty() }
        // The edited title stays in the field after the error, while the backend keeps the old
        // name.
        rule.onNodeWithText("Compline").assertExists()
        assertEquals(roomId, management().room.displayName)
    }
}
