/*
 * Checks the socket client that drives rooms, chat and call signalling. One test hammers its
 * participant list from two threads. The other connects a registered user, who creates and joins a
 * room. A second account, driven through a raw socket, then joins, chats, exchanges offer, answer
 * and ICE messages, and leaves, while REST updates to the room arrive through the socket. A
 * background collector gathers the emitted WebRTC events, and awaitTrue polls check them.
 */
package com.cydatra.data

import androidx.test.core.app.ApplicationProvider
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.awaitTrue
import com.cydatra.data.models.RoomMemberPermissions
import com.cydatra.data.models.RoomMessageSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.models.UpdateRoomMemberRequest
import com.cydatra.data.models.UpdateRoomRequest
import com.cydatra.data.socket.SocketManager
import com.cydatra.data.socket.SocketManager.WebRTCEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()

    @Test
    fun participantUpdatesFromTwoThreadsAreAllKept() {
        val manager = SocketManager.getInstance()
        // updateParticipants is private, so it is reached by reflection, with its five parameter
        // types in order.
        val update = SocketManager::class.java.getDeclaredMethod(
            "updateParticipants", String::class.java, String::class.java, Boolean::class.java, String::class.java, Boolean::class.java
        ).apply { isAccessible = true }
        (0..1).map { t -> thread { repeat(2000) { update.invoke(manager, "peer$t-$it", "peer", true, "", false) } } }.forEach { it.join() }
        assertEquals(4000, manager.participants.value.size)
        manager.leaveRoom("none")
    }

    @Test
    fun twoClientsMeetChatSignalAndSeeRoomChanges() {
        val me = Account.register("host")
        val manager = SocketManager.getInstance()
        val events = CopyOnWriteArrayList<WebRTCEvent>()
        val collector = CoroutineScope(Dispatchers.IO)
        // Collection starts before connect, so events sent while joining are caught; the
        // copy-on-write list lets the collector and the polling test thread use it at the same
        // time.
        collector.launch { manager.webRtcEvents.collect { events += it } }
        // listRooms is passed as the connect callback; the wait below holds until the server's
        // answer sets the authenticated user id to this account's id.
        manager.connect(me.token) { manager.listRooms() }
        awaitTrue(message = "auth") { manager.authenticatedUserId.value == me.id }

        // The user id in the name keeps rooms from different runs apart.
        val roomId = "Vespers ${me.id}"
        manager.createRoom(roomId)
        awaitTrue(message = "room listed") { manager.rooms.value.any { it.id == roomId } }
        manager.joinRoom(roomId)
        // The room's creator is expected to be its admin.
        awaitTrue(message = "joined") { manager.currentRoom.value?.id == roomId && manager.currentRoomIsAdmin.value }
        awaitTrue(message = "multicast info") { events.any { it is WebRTCEvent.InitializeMulticastAudio && it.currentUserId == me.id } }

        RawClient(Account.register("guest")).use { guest ->
            guest.emit("join-room", roomId)
            guest.await("join-response")
            awaitTrue(message = "guest present") { manager.participants.value.any { it.username == guest.account.name } }

            manager.sendChatMessage("Peace be with you")
            assertEquals(me.name, guest.await("chat-message") { it.optString("message") == "Peace be with you" }.optString("senderName"))
            guest.emit("chat-message", JSONObject().put("message", "And also with you").put("roomId", roomId))
            awaitTrue(message = "chat in") { manager.chatMessages.value.any { it.message == "And also with you" && it.senderName == guest.account.name } }

            // Signalling is addressed by socket id: the guest's offer names this client's socket,
            // and answers and candidates are sent to the guest's socket.
            val myId = manager.socket!!.id()
            val guestId = guest.socket.id()
            guest.emit("offer", JSONObject().put("to", myId).put("roomId", roomId).put("offer", JSONObject().put("type", "offer").put("sdp", "guest-offer")))
            awaitTrue(message = "offer in") { events.contains(WebRTCEvent.Offer(guestId, guest.account.name, "guest-offer")) }
            manager.sendAnswer(guestId, "my-answer")
            assertEquals("my-answer", guest.await("answer").getJSONObject("answer").getString("sdp"))
            // The candidate goes in as a JSON string and reaches the guest as an object whose
            // candidate field is c1.
            manager.sendIceCandidate(guestId, """{"candidate":"c1","sdpMid":"0","sdpMLineIndex":0}""")
            assertEquals("c1", guest.await("ice-candidate").getJSONObject("candidate").getString("candidate"))

            val repository = app.container.repository
            runBlocking {
                // The room is changed through the REST repository, not the socket, and the change
                // must still reach currentRoom.
                repository.updateRoom(me.token, roomId, UpdateRoomRequest(settings = RoomSettings(messageVideo = RoomMessageSetting(enabled = true, message = "Welcome"))))
                // A member's mute reaches that member's own app.
                repository.updateMember(me.token, roomId, me.id, UpdateRoomMemberRequest(permissions = RoomMemberPermissions(muted = true)))
            }
            awaitTrue(message = "settings changed") { manager.currentRoom.value?.settings?.messageVideo?.message == "Welcome" }
            awaitTrue(message = "muted") { events.contains(WebRTCEvent.AdminMuteChanged(true)) }
            val members = runBlocking { repository.getRoomManagement(me.token, roomId) }.members
            assertTrue(members.single { it.userId == me.id }.permissions.muted)
            assertEquals("member", members.single { it.userId == guest.account.id }.role)

            guest.emit("leave-room", roomId)
            // Once the only guest leaves, the list must be empty and a PeerLeft for that guest's
            // socket id must have been emitted.
            awaitTrue(message = "peer left") { manager.participants.value.isEmpty() && events.contains(WebRTCEvent.PeerLeft(guestId)) }
        }
        manager.leaveRoom(roomId)
        collector.cancel()
    }
}
