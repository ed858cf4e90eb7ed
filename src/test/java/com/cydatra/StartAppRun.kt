/*
 * Looks up the app's launcher activity through the package manager, starts it under Robolectric,
 * and prints every piece of text its Compose tree shows, one node per line.
 */
package com.cydatra

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Starts the app from its launcher intent and prints the texts of its first screen (not a test: run with -Dtest=StartAppRun). */
@RunWith(AndroidJUnit4::class)
class StartAppRun {
    /**
     * The rule is empty because Robolectric builds the activity below, not the rule; the rule only
     * gives access to the semantics tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<CydaTraApp>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
