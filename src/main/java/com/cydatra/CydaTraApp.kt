/*
 * Sets up the app's process-wide objects once, in Application.onCreate: the socket manager and
 * remote logger on the configured server URL, the stored sign-in session, and the data container.
 */
package com.cydatra

import android.app.Application
import com.cydatra.data.AppContainer
import com.cydatra.data.repository.AuthRepository
import com.cydatra.data.socket.SocketManager
import com.cydatra.utils.RemoteLogger

class CydaTraApp : Application() {
    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var authRepository: AuthRepository
        private set
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The first getInstance call fixes the singleton's URL, so it is made here with the
        // configured backend before any screen asks for the manager.
        SocketManager.getInstance(BuildConfig.SERVER_URL)
        RemoteLogger.init(this, BuildConfig.SERVER_URL)
        authRepository = AuthRepository(this)
        container = AppContainer()
    }

    /** The signed-in user's id as stored at sign-in, 0 when signed out. */
    fun getCurrentUserIdSync(): Int = authRepository.userId
}
