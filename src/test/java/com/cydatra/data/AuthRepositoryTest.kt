/*
 * Exercises AuthRepository against the backend: accounts are registered, logged out and logged
 * back in, and fresh repository instances built on the same app show what was persisted.
 */
package com.cydatra.data

import androidx.test.core.app.ApplicationProvider
import com.cydatra.CydaTraApp
import com.cydatra.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()

    @Test
    fun registerLoginSurviveARestartUntilLogout() = runBlocking {
        // A nanoTime suffix keeps the name and email new on every run, since the server turns down
        // an email it already has.
        val name = "ann${System.nanoTime()}"
        val email = "$name@example.test"
        val user = app.authRepository.register(name, email, "secret1").getOrThrow()
        app.authRepository.logout()
        assertNull(app.authRepository.authToken.value)

        app.authRepository.login(email, "secret1").getOrThrow()
        // A second instance plays the app after a restart: it knows only what the first one
        // stored, and its user name, id and token must match.
        val restarted = AuthRepository(app)
        assertEquals(name, restarted.username.value)
        assertEquals(user.id.toInt(), restarted.userId)
        val token = restarted.getValidToken()!!
        assertEquals(app.authRepository.authToken.value, token)

        // Logging out revokes the token on the backend too, so a copy of it is rejected.
        app.authRepository.logout()
        assertNull(AuthRepository(app).authToken.value)
        assertNull(restarted.getValidToken())
    }

    @Test
    fun wrongPasswordAndTakenEmailFailWithTheServersWords() = runBlocking {
        val email = "bob${System.nanoTime()}@example.test"
        app.authRepository.register("bob", email, "secret1").getOrThrow()
        app.authRepository.logout()
        // A failure comes back as a failed Result whose message is the server's text, and neither
        // failure leaves a token behind.
        assertEquals("Invalid email or password", app.authRepository.login(email, "wrong!").exceptionOrNull()?.message)
        assertEquals("Email already registered", app.authRepository.register("bob", email, "secret1").exceptionOrNull()?.message)
        assertNull(app.authRepository.authToken.value)
    }
}
