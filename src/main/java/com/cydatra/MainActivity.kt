/*
 * Hosts the app's Compose navigation and runs an immediate Google Play in-app update check.
 * onCreate reads the launch extras, creates the update manager and registers the result launcher,
 * and only then starts the update check before building a NavHost. The NavHost's start route comes
 * from the mic-test flag and the stored auth token. onResume restarts an immediate update that is
 * already in progress, and both update paths go through startImmediateUpdate, which relies on both
 * lateinit fields having been set in onCreate.
 */
package com.cydatra

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.cydatra.ui.screens.LoginScreen
import com.cydatra.ui.screens.MicrophoneTestScreen
import com.cydatra.ui.screens.RegisterScreen
import com.cydatra.ui.screens.RoomsScreen
import com.cydatra.ui.theme.CydaTraTheme
import io.sentry.android.core.SentryLogcatAdapter

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Registered in onCreate because AndroidX requires result launchers to be registered before
     * the activity reaches STARTED.
     */
    private lateinit var appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as CydaTraApp
        // Either extra may be null; both go unchanged to RoomsScreen as its initial room.
        val launchedRoomId = intent.getStringExtra("ROOM_ID")
        val launchedRoomName = intent.getStringExtra("ROOM_NAME")
        val showMicrophoneTest = intent.getBooleanExtra("SHOW_MIC_TEST", false)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // A non-OK result, such as the user leaving the update screen, is only logged as a
        // warning, and the app keeps running on the current version.
        appUpdateLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                SentryLogcatAdapter.w(TAG, "In-app update flow finished with resultCode=${result.resultCode}")
            }
        }
        // Called only after both fields are assigned, because startImmediateUpdate reads
        // appUpdateManager and appUpdateLauncher.
        checkForAppUpdate()
        setContent {
            CydaTraTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    val navController = rememberNavController()
                    // Until the token flow emits, token is null, so the first composition computes
                    // "login" unless the mic-test flag is set.
                    val token by app.authRepository.authToken.collectAsState(initial = null)
                    // The mic-test flag wins even when a token exists, and an empty-string token
                    // counts the same as no token, so "" selects "login".
                    val startRoute = when {
                        showMicrophoneTest -> "microphone-test"
                        token.isNullOrEmpty() -> "login"
                        else -> "rooms"
                    }
                    NavHost(navController = navController, startDestination = startRoute) {
                        composable("login") {
                            LoginScreen(
                                onRegister = { navController.navigate("register") },
                                onLoggedIn = {
                                    navController.navigate("rooms") {
                                        // Removing "login" inclusively means Back from "rooms"
                                        // leaves the app instead of returning to the login form.
                                        popUpTo("login") { inclusive = true }
                                    }
                                },
                            )
                        }
                        composable("register") {
                            RegisterScreen(
                                onBack = { navController.popBackStack() },
                                onRegistered = {
                                    navController.navigate("rooms") {
                                        // Only "register" and anything above it are popped, so a
                                        // "login" entry that led to "register" stays below
                                        // "rooms".
                                        popUpTo("register") { inclusive = true }
                                    }
                                },
                            )
                        }
                        composable("rooms") {
                            RoomsScreen(
                                initialRoomId = launchedRoomId,
                                initialRoomName = launchedRoomName,
                                onOpenMicrophoneTest = { navController.navigate("microphone-test") },
                                onLogout = {
                                    navController.navigate("login") {
                                        // Clearing "rooms" from the stack means Back from "login"
                                        // after logout cannot reopen the room list.
                                        popUpTo("rooms") { inclusive = true }
                                    }
                                },
                            )
                        }
                        composable("microphone-test") {
                            MicrophoneTestScreen(
                                onBack = {
                                    if (!navController.popBackStack()) {
                                        finish()
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Guarded so the listener is attached only once onCreate has created the manager.
        if (::appUpdateManager.isInitialized) {
            appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startImmediateUpdate(appUpdateInfo)
                }
            }
        }
    }

    private fun checkForAppUpdate() {
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                val updateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                val immediateUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                // Both conditions must hold, so an available update that allows only the flexible
                // type is ignored.
                if (updateAvailable && immediateUpdateAllowed) {
                    startImmediateUpdate(appUpdateInfo)
                }
            }
            .addOnFailureListener { error ->
                Log.d(TAG, "In-app update check unavailable: ${error.message}")
            }
    }

    private fun startImmediateUpdate(appUpdateInfo: AppUpdateInfo) {
        // Any exception from starting the flow is caught and logged, so neither onCreate nor
        // onResume fails because of it.
        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                appUpdateLauncher,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
            )
        } catch (error: Exception) {
            SentryLogcatAdapter.w(TAG, "Unable to start in-app update flow", error)
        }
    }
}
