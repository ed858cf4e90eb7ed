/*
 * Signs the user in or out against the backend and keeps the session both in SharedPreferences and
 * in two StateFlows. Every sign-in path goes through signIn, which unwraps the response, stores
 * the token, the username and a numeric user id, and then publishes them. logout clears both
 * stores. getValidToken checks the stored token with the backend before use, and userId is read
 * from the preferences on each access.
 */
package com.cydatra.data.repository

import android.content.Context
import com.cydatra.data.api.ApiService
import com.cydatra.data.api.RetrofitClient
import com.cydatra.data.api.bodyOrThrow
import com.cydatra.data.models.AuthResponse
import com.cydatra.data.models.GoogleLoginRequest
import com.cydatra.data.models.LoginRequest
import com.cydatra.data.models.RegisterRequest
import com.cydatra.data.models.User
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.Response

/**
 * The signed-in session. Token, username and user id are kept in SharedPreferences, so a restart
 * stays signed in until logout.
 */
class AuthRepository(context: Context, private val api: ApiService = RetrofitClient.apiService) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val _authToken = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val authToken: StateFlow<String?> = _authToken
    private val _username = MutableStateFlow(prefs.getString(KEY_USERNAME, null))
    val username: StateFlow<String?> = _username

    /**
     * A value of 0 means no id is stored: either no one is signed in or the server's id was not
     * numeric.
     */
    val userId: Int get() = prefs.getInt(KEY_USER_ID, 0)

    suspend fun login(email: String, password: String): Result<User> =
        signIn { api.login(LoginRequest(email, password)) }

    suspend fun register(username: String, email: String, password: String): Result<User> =
        signIn { api.register(RegisterRequest(username, email, password)) }

    suspend fun loginWithGoogle(idToken: String): Result<User> =
        signIn { api.loginWithGoogle(GoogleLoginRequest(idToken)) }

    private suspend fun signIn(call: suspend () -> Response<AuthResponse>): Result<User> = runCatching {
        val response = call().bodyOrThrow()
        // A sign-in reply must carry a token. Without one nothing is stored and the Result is a
        // failure.
        val token = checkNotNull(response.token) { "The server returned no token" }
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, response.user.username)
            .putInt(KEY_USER_ID, response.user.id.toIntOrNull() ?: 0)
            .apply()
        // The flows change only after the preferences, so an observer of authToken already finds
        // userId stored.
        _username.value = response.user.username
        _authToken.value = token
        response.user
    }

    /**
     * The stored token while the backend accepts it; null when there is none or the backend
     * rejects it. A backend that cannot be reached leaves the stored token in use; a cancelled
     * caller stays cancelled.
     */
    suspend fun getValidToken(): String? {
        val token = _authToken.value ?: return null
        val response = runCatching { api.getCurrentUser("Bearer $token") }
            .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return token
        // Only 401 and 403 count as rejection; a 500 or any other reply keeps the token.
        return token.takeUnless { response.code() == 401 || response.code() == 403 }
    }

    suspend fun logout() {
        // The server-side logout is best effort, and its failure does not stop the local sign-out
        // below.
        _authToken.value?.let { token -> runCatching { api.logout("Bearer $token") } }
        // Clearing the whole file drops the token, the username and the user id together, so
        // userId reads 0 afterwards.
        prefs.edit().clear().apply()
        _authToken.value = null
        _username.value = null
    }

    private companion object {
        const val PREFS = "auth"
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
        const val KEY_USER_ID = "user_id"
    }
}
