/*
 * Tests registering, password sign-in and Google sign-in through their Compose screens, then
 * checks the username that the app's authRepository holds. Each test composes one screen, fills
 * fields by label, clicks buttons after scrolling them into view, and waits up to 10 s for an
 * error text or for the success callback's flag. declaringComponentActivity is also used by the
 * microphone screen test. It wraps a compose rule so that ComponentActivity is registered with the
 * package manager before the rule launches it.
 */
package com.cydatra.ui.screens

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.ui.theme.CydaTraTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** [rule] after declaring ComponentActivity, which the compose rules start and the app's manifest lacks. */
internal fun declaringComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // Registration runs before base.evaluate so the activity exists when the wrapped rule
        // starts it; addActivityIfNotPresent leaves an existing entry unchanged.
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(rule)

/** Register, sign in and Google sign-in, each through its screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule
    val rules = declaringComponentActivity(rule)
    // The cast throws if the test application is not CydaTraApp.
    private val app get() = rule.activity.application as CydaTraApp
    // nanoTime makes each run's address different, so registering never reuses an email from an
    // earlier run.
    private val email = "singer${System.nanoTime()}@example.com"

    private fun show(content: @Composable () -> Unit) = rule.setContent { CydaTraTheme(content) }
    // performTextReplacement replaces the field's whole text, so retyping a field overwrites it
    // instead of appending.
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    // Scrolls first so a button below the visible area can still be clicked.
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    // Fails with a timeout if no node shows the text within 10 s.
    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun registersOnceThePasswordsMatchAndAreLongEnough() {
        var registered = false
        show { RegisterScreen(onBack = {}, onRegistered = { registered = true }) }
        type("Username", "Miriam")
        type("Email", email)
        // "abc" and "abd" differ and are both too short, yet the mismatch message is the one
        // awaited.
        type("Password", "abc")
        type("Confirm password", "abd")
        click("Register")
        awaitText("Passwords do not match")
        type("Confirm password", "abc")
        click("Register")
        // With "abc" in both fields the passwords match, but 3 characters is under the 6-character
        // minimum; "timbrel1" (8) passes.
        awaitText("Password must be at least 6 characters")
        type("Password", "timbrel1")
        type("Confirm password", "timbrel1")
        click("Register")
        rule.waitUntil(10_000) { registered }
        // The username typed at registration must become the repository's username.
        assertEquals("Miriam", app.authRepository.username.value)
    }

    @Test
    fun signsInWithTheRightPasswordOnly() {
        val account = Account.register("asaph")
        var signedIn = false
        show { LoginScreen(onRegister = {}, onLoggedIn = { signedIn = true }) }
        type("Email", account.email)
        // The test treats "secret1" as the account's password, so "secret2" must be refused.
        type("Password", "secret2")
        click("Sign In")
        awaitText("Invalid email or password")
        // A refused sign-in must not call onLoggedIn.
        assertFalse(signedIn)
        type("Password", "secret1")
        click("Sign In")
        rule.waitUntil(10_000) { signedIn }
        assertEquals(account.name, app.authRepository.username.value)
    }

    @Test
    fun signsInWithGoogleThroughTheCredentialProvider() {
        // Robolectric's API 35 has a framework credential service that answers nothing; without it the
        // library takes the provider the manifest names, as on API < 34.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        var signedIn = false
        show { LoginScreen(onRegister = {}, onLoggedIn = { signedIn = true }) }
        click("Sign in with Google")
        rule.waitUntil(10_000) { signedIn }
        // "Google Tester" is the NAME that CredentialProviderPlayServicesImpl puts in both the
        // credential and the token.
        assertEquals("Google Tester", app.authRepository.username.value)
    }
}
