/*
 * Checks the password prompt for locked archives. An import coroutine asks
 * ComicImportPasswordMediator for a password and waits. The mediator exposes the open request,
 * which ImportPasswordHost shows as a dialog. Pressing OK sends the typed text back to the waiting
 * call, and Cancel makes that call throw ComicImportException. The test asks on a background
 * dispatcher and polls the request, because the ask suspends until the dialog answers.
 */
package com.tordelix.android.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tordelix.android.comicimporter.ComicImportPasswordMediator
import com.tordelix.core.ComicImportException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImportPasswordTest {
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    /**
     * Runs on Default so the suspended request does not block the test thread that drives the
     * dialog; the request id is built from the name.
     */
    private fun ask(name: String) = CoroutineScope(Dispatchers.Default).async {
        ComicImportPasswordMediator.password("id-$name", name, incorrect = false)
    }

    // The dialog's entrance runs on the main looper, whose clock Robolectric moves only when told;
    // a tap before it ends can miss the panel.
    private fun shown(check: () -> Boolean) {
        compose.waitUntil(5_000, check)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test fun okAnswersTheWaitingImportAndCancelEndsIt() {
        compose.setContent { ImportPasswordHost() }
        val first = ask("locked.rar")
        shown { ComicImportPasswordMediator.request.value != null }
        compose.onNode(hasSetTextAction()).performTextInput("secret")
        compose.onNodeWithText("确定").performClick()
        // The answer is turned into a String before comparing; waiting is capped at 10 seconds.
        assertEquals("secret", String(runBlocking { withTimeout(10_000) { first.await() } }))

        // The first request must clear before the second ask, so the check below cannot match the
        // old dialog.
        compose.waitUntil(5_000) { ComicImportPasswordMediator.request.value == null }
        val second = ask("other.zip")
        // Waits for this request's own id, not just any open request.
        shown { ComicImportPasswordMediator.request.value?.id == "id-other.zip" }
        compose.onNodeWithText("取消").performClick()
        // Cancel ends the waiting import with a ComicImportException rather than an empty
        // password.
        assertThrows(ComicImportException::class.java) { runBlocking { withTimeout(10_000) { second.await() } } }
    }
}
