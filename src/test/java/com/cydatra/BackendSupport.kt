/*
 * Lets backend tests create fresh accounts and act as a second client. Account.register signs a
 * user up through the app's API. RawClient opens its own Socket.IO connection with that user's
 * token and queues chosen events for await.
 */
package com.cydatra

import com.cydatra.data.api.RetrofitClient
import com.cydatra.data.models.RegisterRequest
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** An account registered on the backend stand-in that BuildConfig.SERVER_URL names. */
data class Account(val id: Int, val name: String, val email: String, val token: String) {
    companion object {
        private val counter = AtomicInteger()

        fun register(prefix: String = "user"): Account = runBlocking {
            // The time and the counter keep names apart across runs and within a run; for example,
            // prefix user at 1234567 ms with count 3 gives user2345673.
            val name = "$prefix${System.currentTimeMillis() % 1_000_000}${counter.incrementAndGet()}"
            val email = "$name@example.test"
            // A failed registration has no body, so the !! throws and fails the test at once.
            val body = RetrofitClient.apiService.register(RegisterRequest(name, email, "secret1")).body()!!
            Account(body.user.id.toInt(), name, email, body.token!!)
        }
    }
}

/** A second party: a plain Socket.IO client signed in as [account], recording what it receives. */
class RawClient(val account: Account) : AutoCloseable {
    val socket: Socket = IO.socket(BuildConfig.SERVER_URL, IO.Options().apply {
        transports = arrayOf("websocket")
        forceNew = true
    })
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()

    init {
        listOf(
            "auth-response", "join-response", "chat-message", "offer", "answer", "ice-candidate",
            "member-permissions-changed", "tx-request", "tx-granted", "room-mode-changed"
        ).forEach { event -> socket.on(event) { args -> received.add(event to (args.firstOrNull() as? JSONObject ?: JSONObject())) } }
        socket.connect()
        socket.emit("auth-token", JSONObject().put("token", account.token))
        // Blocks construction until the server answers the auth, so a new client has that answer
        // before any later emit.
        await("auth-response")
    }

    fun emit(event: String, data: Any) {
        socket.emit(event, data)
    }

    /** The next [event] matching [match] (others are dropped), failing after [timeoutMs]. */
    fun await(event: String, timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean = { true }): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            check(left > 0) { "${account.name} got no $event" }
            // A timed-out poll gives null and loops back to the deadline check, which then fails.
            val (name, data) = received.poll(left, TimeUnit.MILLISECONDS) ?: continue
            if (name == event && match(data)) return data
        }
    }

    override fun close() {
        socket.disconnect()
        socket.close()
    }
}
