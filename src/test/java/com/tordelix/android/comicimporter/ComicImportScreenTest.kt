/*
 * Drives the whole import through MainActivity's UI: skip onboarding, open the library's picker,
 * return two files as a multi-selection, then open one result in the reader. The text helper
 * resolves each label through the language setting and waits for it, so each step also waits for
 * the screen before it. WorkManager is reset before each test so the application enqueues on its
 * own instance.
 */
package com.tordelix.android.comicimporter

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.tordelix.android.app.MainActivity
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.comicimporter.TestFiles.png
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.tordelix.android.NativeWarmUp

/** From MainActivity: the library's picker imports the files a test writes, and an imported comic opens in the reader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TordeLixApplication::class)
class ComicImportScreenTest {
    /**
     * Order -100 puts this rule outside the compose rule, so it wraps the activity launch as well.
     */
    @get:Rule(order = -100) val warmUp = NativeWarmUp()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun freshWorkManager() = ComicImportTest.resetWorkManager()

    /** The node showing value, in the language the app shows. */
    private fun text(value: String) = (rule.activity.application as TordeLixApplication).graph.settings.language.value.text(value).let { shown ->
        rule.waitUntil(30_000) { rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes may show the same text, so the first match is used.
        rule.onAllNodesWithText(shown).onFirst()
    }

    @Test
    fun pickedFilesImportIntoTheLibraryAndOpenInTheReader() {
        val dir = File(rule.activity.cacheDir, "picked").apply { mkdirs() }
        val images = listOf(png(30, 40), png(20, 60))
        // One ZIP and one MOBI, so the single selection covers two different import paths.
        val files = listOf(
            TestFiles.zip(File(dir, "Picked Zip.zip"), listOf("1.png" to images[0], "2.png" to images[1])),
            File(dir, "book.mobi").apply { writeBytes(TestFiles.mobi("Picked Mobi", "", images)) },
        )
        // Skipping onboarding is what brings up the library.
        text("稍后绑定").performClick()
        text("本地漫画")
        rule.onNodeWithTag("library-placeholder").performClick()
        text("本地文件").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The result carries both files as ClipData items, the form a multi-select document picker
        // returns.
        val result = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) } }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        // The MOBI comic is found by the title inside the book, while the ZIP comic below is found
        // by its file name without the extension.
        text("Picked Mobi")
        text("Picked Zip").performClick()
        // The reader's page counter shows page 1 of the ZIP's two pages, which proves the comic
        // opened.
        text("1 / 2")
    }
}
