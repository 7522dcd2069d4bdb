/*
 * Robolectric checks of application start: the graph the application builds must be the same one
 * AppGraph.require returns, with its Room database at version 4. The onboarding test launches
 * MainActivity twice in a row, so a skip made in the first launch has to carry over into the
 * second.
 */
package com.tordelix.android.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each read goes back to the running application's
     * graph.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<TordeLixApplication>().graph

    @Test
    fun graphBuildsWithTheDatabaseAtVersionFour() {
        assertSame(graph, AppGraph.require())
        // Reading readableDatabase makes the helper open the file, so the version checked is the
        // one the opened database reports.
        assertEquals(4, graph.database.openHelper.readableDatabase.version)
    }

    @Test
    fun onboardingShowsOnAFreshInstallAndNotAfterSkipping() {
        // The skip label is looked up through the current language setting, so the test finds it
        // in whichever language the app shows.
        val skip = graph.settings.language.value.text("稍后绑定")
        ActivityScenario.launch(MainActivity::class.java).use {
            // waitUntil polls for up to 10 000 ms and throws if the label never appears.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(skip).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(skip).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(skip).assertDoesNotExist()
        }
        // A second start goes straight to the library once the launch spinner is gone.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) {
                // The launch spinner is an indeterminate progress bar, so the wait ends only once
                // no such node is left and the start screen has been chosen.
                compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithText(skip).assertDoesNotExist()
        }
    }
}
