package com.tordelix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.app.MainActivity
import com.tordelix.android.app.TordeLixApplication
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start in its host: MainActivity built by Robolectric through the real manifest and
 * application class. Once the first screen has settled it writes target/start.png (the window) and
 * target/start-semantics.txt (the Compose semantics tree); then, where that screen is the
 * onboarding, it skips it (start-skipped.*) and starts MainActivity a second time
 * (start-second.*). Not a test: it asserts nothing. Run by the README's start command (surefire,
 * -Dtest=StartMain) or through [main].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartMain {
    @get:Rule(order = -100) val warmUp = NativeWarmUp()
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File(System.getProperty("start.out", "target")).apply { mkdirs() }

    @Test
    fun start() {
        val graph = ApplicationProvider.getApplicationContext<TordeLixApplication>().graph
        val skip = graph.settings.language.value.text("稍后绑定")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            capture(scenario, "start")
            val onboarding = compose.onAllNodesWithText(skip)
            if (onboarding.fetchSemanticsNodes().isNotEmpty()) {
                onboarding[0].performClick()
                capture(scenario, "start-skipped")
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use { capture(it, "start-second") }
    }

    /** Lets the screen settle (the launch spinner gone), then writes [name].png and [name]-semantics.txt. */
    private fun capture(scenario: ActivityScenario<MainActivity>, name: String) {
        runCatching {
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                    .fetchSemanticsNodes().isEmpty()
            }
        }
        compose.waitForIdle()
        File(out, "$name-semantics.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE) + "\n")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(StartMain::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
