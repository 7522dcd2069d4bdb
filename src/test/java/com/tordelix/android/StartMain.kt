package com.tordelix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.tordelix.android.app.MainActivity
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
 * application class. Once the first screen has settled it writes target/start.png (the window)
 * and target/start-semantics.txt (the Compose semantics tree). Not a test: it asserts nothing.
 * Run by the README's start command (surefire, -Dtest=StartMain) or through [main].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartMain {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Settled once the launch spinner (the onboarding decision) is gone.
            runCatching {
                compose.waitUntil(15_000) {
                    compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                        .fetchSemanticsNodes().isEmpty()
                }
            }
            compose.waitForIdle()
            val out = File(System.getProperty("start.out", "target")).apply { mkdirs() }
            File(out, "start-semantics.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE) + "\n")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(StartMain::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
