/*
 * Drives the whole app under Robolectric. Each test builds MainActivity from the package's
 * launcher intent, signs in through the repository or the login form, and waits on Compose text,
 * while RawClient accounts create rooms as other users over Socket.IO. The per-test id keeps room
 * and user names unique on a server that still holds rooms from earlier tests. Two tests reach
 * past the UI: one replaces RetrofitClient's service by reflection, and one reads the server's
 * client log.
 */
package com.cydatra

import android.Manifest
import android.content.Intent
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cydatra.data.api.ApiService
import com.cydatra.data.api.RetrofitClient
import com.cydatra.services.HallelujahVpnService
import com.cydatra.ui.VideoCallActivity
import com.cydatra.utils.VpnManager
import com.cydatra.utils.logi
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The app started from its launcher intent, against the backend stand-in at BuildConfig.SERVER_URL. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty rule, because Robolectric builds the activity rather than the rule; the rule still
     * finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<CydaTraApp>()
    /**
     * JUnit makes a new instance for every test, so each test gets its own id.
     */
    private val id = UUID.randomUUID().toString().take(8)
    /**
     * Kept so finish can take the activity through its teardown callbacks.
     */
    private var started: ActivityController<MainActivity>? = null

    /**
     * The test's recomposer resumes a screen's coroutine on the thread that finished its request,
     * where Android would resume it on the main thread; navigation then checks for the main thread.
     */
    @Before fun everyThreadIsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun isMainThread() = true
    })

    @After fun finish() {
        // Does nothing when the test never started the activity.
        started?.pause()?.stop()?.destroy()
        // Restores the default executor so the next test starts with the usual behaviour.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    private fun start(extras: Intent.() -> Unit = {}): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        // setup drives the activity to resumed before the test touches it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started = it }.get()
    }

    /**
     * Registers a new user through the app's repository; the tests then expect the rooms screen
     * for User$id.
     */
    private fun signIn() = runBlocking { app.authRepository.register("User$id", "u$id@example.org", "secret1").getOrThrow() }

    private fun await(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, without turning the main thread, for a sign-in or sign-out that navigates from the thread that resumed it. */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no sign-in change" }
            Thread.sleep(50)
        }
        // A further second lets the navigation that follows the token change finish.
        Thread.sleep(1000)
    }

    /** Rooms of earlier tests fill the list: scroll the room into view. */
    private fun awaitRoom(name: String) = compose.waitUntil(15_000) {
        // Scrolling fails while the room is not yet listed, and runCatching turns that into
        // another try until the timeout.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)) }.isSuccess
    }

    /** Another client, signed in as a user of its own, creates a room over Socket.IO. */
    private fun createRoomElsewhere(roomId: String) =
        RawClient(Account.register("other")).emit("create-room", JSONObject().put("roomId", roomId))

    @Test
    fun signedOutShowsLoginAndSigningInLeadsToTheRooms() {
        val account = Account.register("singer")
        createRoomElsewhere("Hall-$id")
        start()
        compose.onNodeWithText("Email").performTextInput(account.email)
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Sign In").performClick()
        // Waits for the repository to hold a token, then for the rooms screen to show the user's
        // name and the other user's room.
        settle { app.authRepository.authToken.value != null }
        await(account.name)
        awaitRoom("Hall-$id")
    }

    @Test
    fun storedTokenStartsOnRoomsWithLiveUpdatesAndRefresh() {
        signIn()
        start()
        await("User$id")
        createRoomElsewhere("Live-$id")
        awaitRoom("Live-$id")
        // The room must stay listed after a refresh, not only after the live update that added it.
        compose.onNodeWithContentDescription("Refresh").performClick()
        awaitRoom("Live-$id")
    }

    @Test
    fun createRoomFromDialog() {
        signIn()
        start()
        await("User$id")
        compose.onNodeWithContentDescription("Create Room").performClick()
        // Create stays disabled until a room name is typed.
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNodeWithText("Room Name").performTextInput("Made-$id")
        compose.onNodeWithText("Create").assertIsEnabled().performClick()
        awaitRoom("Made-$id")
        // The dialog, titled Create New Room, closes once the room is created.
        compose.onNodeWithText("Create New Room").assertDoesNotExist()
    }

    @Test
    fun openRoomStartsTheCallAndLaunchRoomIdOpensOnceListed() {
        signIn()
        val activity = start { putExtra("ROOM_ID", "Deep-$id") }
        await("User$id")
        // The launch room id is not listed yet, so no call has started.
        assertNull(shadowOf(activity).nextStartedActivity)
        createRoomElsewhere("Deep-$id")
        awaitRoom("Deep-$id")
        // The first pass opens nothing itself, because listing the room lets the launch id open
        // it; the second pass taps the room. Each pass consumes one started activity.
        for (open in listOf({}, { compose.onNodeWithText("Deep-$id").performClick() })) {
            open()
            compose.waitForIdle()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(VideoCallActivity::class.java.name, started.component?.className)
            assertEquals("Deep-$id", started.getStringExtra("ROOM_ID"))
            assertEquals("Deep-$id", started.getStringExtra("ROOM_NAME"))
        }
    }

    @Test
    fun aboutOpensAndCloses() {
        signIn()
        start()
        await("User$id")
        compose.onNodeWithContentDescription("About").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("OK").assertDoesNotExist()
    }

    @Test
    fun settingsChangesPasswordSendsReportAndListsMemberships() {
        signIn()
        start()
        await("User$id")
        compose.onNodeWithContentDescription("Create Room").performClick()
        compose.onNodeWithText("Room Name").performTextInput("Mine-$id")
        compose.onNodeWithText("Create").performClick()
        awaitRoom("Mine-$id")
        // More than one node carries this description, so the first one is taken.
        compose.onAllNodesWithContentDescription("Settings")[0].performClick()
        await("Membership number: 1")
        compose.onNodeWithText("Current Password").performTextInput("secret1")
        for (field in listOf("Current Password", "New Password", "Confirm New Password")) {
            // All three fields must be masked password fields.
            compose.onNodeWithText(field).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        }
        compose.onNodeWithText("New Password").performTextInput("secret2")
        // A differing confirmation must bring up the mismatch message; replacing it then lets the
        // change go through.
        compose.onNodeWithText("Confirm New Password").performTextInput("secret3")
        compose.onNodeWithText("Change Password").performScrollTo().performClick()
        await("New passwords do not match.")
        compose.onNodeWithText("Confirm New Password").performTextReplacement("secret2")
        compose.onNodeWithText("Change Password").performScrollTo().performClick()
        await("Password updated")
        compose.onNodeWithText("Subject").performScrollTo().performTextInput("Echo")
        compose.onNodeWithText("Message").performScrollTo().performTextInput("too short")
        // A message this short keeps Submit disabled; appending more text enables it.
        compose.onNodeWithText("Submit Report").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Message").performTextInput(" - audio echoes")
        compose.onNodeWithText("Submit Report").performScrollTo().performClick()
        await("Report submitted.")
    }

    /** Points RetrofitClient at a closed port of this machine while [block] runs, so every call fails to connect. */
    private fun withUnreachableServer(block: () -> Unit) {
        // Reads, by reflection, the lazy holder behind RetrofitClient.apiService and its cached
        // _value field.
        val lazy = RetrofitClient::class.java.getDeclaredField("apiService\$delegate").apply { isAccessible = true }.get(null)
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        // Reading the property here makes the lazy hold the real service before it is replaced, so
        // finally restores a real one.
        val real = RetrofitClient.apiService
        value.set(lazy, Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java))
        // finally restores the service even when the block fails, so later tests reach the server
        // again.
        try { block() } finally { value.set(lazy, real) }
    }

    @Test
    fun settingsWithTheServerUnreachableReportFailuresAndStayUsable() {
        signIn()
        start()
        await("User$id")
        withUnreachableServer {
            compose.onAllNodesWithContentDescription("Settings")[0].performClick()
            // Each failure must show its message and leave its button enabled, so the dialog stays
            // usable.
            await("Could not load room memberships.")
            compose.onNodeWithText("New Password").performTextInput("secret2")
            compose.onNodeWithText("Confirm New Password").performTextInput("secret2")
            compose.onNodeWithText("Change Password").performScrollTo().performClick()
            await("Could not update password.")
            compose.onNodeWithText("Change Password").assertIsEnabled()
            compose.onNodeWithText("Subject").performScrollTo().performTextInput("Echo")
            compose.onNodeWithText("Message").performScrollTo().performTextInput("audio echoes")
            compose.onNodeWithText("Submit Report").performScrollTo().performClick()
            await("Could not submit report.")
            compose.onNodeWithText("Submit Report").assertIsEnabled()
        }
    }

    @Test
    fun signOutReturnsToLogin() {
        signIn()
        start()
        await("User$id")
        compose.onNodeWithContentDescription("Logout").performClick()
        // Logout clears the token; then the login screen must come back.
        settle { app.authRepository.authToken.value == null }
        await("Sign In")
    }

    @Test
    fun remoteLoggerLinesReachTheBackend() {
        logi("hello backend $id")
        // Polls the server's client log until the line sent by logi appears.
        compose.waitUntil(15_000) { URL("${BuildConfig.SERVER_URL}/api/logs/client").readText().contains("hello backend $id") }
    }

    @Test
    fun vpnManagerStartsAndStopsTheServiceTheManifestDeclares() {
        VpnManager.connect(app)
        VpnManager.disconnect(app)
        // Services are taken in the order they were started, so connect comes before disconnect;
        // each must resolve to a service guarded by BIND_VPN_SERVICE.
        for (action in listOf(HallelujahVpnService.ACTION_CONNECT, HallelujahVpnService.ACTION_DISCONNECT)) {
            val intent = shadowOf(app).nextStartedService
            assertEquals(action, intent.action)
            assertEquals(Manifest.permission.BIND_VPN_SERVICE, app.packageManager.resolveService(intent, 0)!!.serviceInfo.permission)
        }
    }

    @Test
    fun showMicTestStartsOnTheMicrophoneTest() {
        // No sign-in is needed: the extra opens the microphone test directly.
        start { putExtra("SHOW_MIC_TEST", true) }
        await("Microphone Test")
    }
}
