/*
 * Exercises the reader under Robolectric. Each test writes a comic of generated PNG pages through
 * the DAO, mounts ReaderScreen directly in MainActivity or CurlPageView alone, and checks page
 * counters such as 1 / 4, stored reading state and toasts. Page indexes are stored from zero but
 * shown from one, so lastReadPageIndex 2 reads 3 / 4. Toasts are gathered into a list by a
 * collector started with the test instance, since they hide on their own. Taps on the page are
 * followed by a clock advance so they resolve as single taps.
 */
package com.tordelix.android.ui.reader

import android.content.ComponentCallbacks2
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.tordelix.android.app.MainActivity
import com.tordelix.android.account.StandInGateway
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.ReaderConfig
import com.tordelix.android.comicmanager.models.newId
import com.tordelix.android.ui.ToastManager
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.tordelix.android.NativeWarmUp

/** The reader's jobs, each through ReaderScreen inside MainActivity with a comic the test writes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ReaderScreenTest {
    @get:Rule(order = -100) val warmUp = NativeWarmUp()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val graph get() = (rule.activity.application as TordeLixApplication).graph
    private var closed = false

    /** A comic of [count] page images (200 px wide when [wide], else 100) stored through the DAO. */
    private fun comic(config: ReaderConfig = ReaderConfig(pageMode = 2), count: Int = 4, lastRead: Int = 0, wide: Boolean = false, broken: Boolean = false): Comic = runBlocking {
        val id = newId()
        val directory = graph.files.comicDirectory(id).apply { mkdirs() }
        // Wide pages are 200×150; otherwise pages are 100×150 and taller than wide. The layout
        // test relies on the wide ones being split.
        val width = if (wide) 200 else 100
        val pages = (0 until count).map { index ->
            val file = File(directory, "$index.png")
            // Broken pages are text files under a .png name, so decoding them fails.
            if (broken) file.writeText("no image") else ImageIO.write(BufferedImage(width, 150, BufferedImage.TYPE_INT_RGB), "png", file)
            Page(comicId = id, index = index.toLong(), path = "$id/$index.png", width = width, height = 150)
        }
        Comic(id = id, title = "Book", format = "zip", coverPath = pages[0].path, pageCount = count, lastReadPageIndex = lastRead, config = config)
            .also { graph.comics.dao.insertComic(it); graph.comics.dao.insertPages(pages) }
    }

    /** Shows the reader for [comic] in a fresh composition, as opening it from the library does. */
    private fun open(comic: Comic) {
        // Clearing the content and idling first disposes any earlier reader, so its cleanup runs
        // before the next one mounts.
        rule.runOnUiThread { rule.activity.setContent { } }
        rule.waitForIdle()
        rule.runOnUiThread { rule.activity.setContent { ReaderScreen(graph, comic.id) { closed = true } } }
    }

    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Every toast shown, caught as it is shown; toasts hide again on their own. */
    private val toasts = mutableListOf<String>().also { shown ->
        CoroutineScope(Dispatchers.Unconfined).launch { ToastManager.message.collect { it?.let { shown += it.text } } }
    }
    /** Waits for [condition], idling the main looper in between, which waitUntil alone does not. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    private fun waitToast(text: String) = waitFor { text in toasts }
    private fun waitTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    /** A tap, then the double-tap timeout, after which the page takes it as a single tap. */
    private fun tapAt(fraction: Float) {
        // The tap lands at the given fraction of the reader's width, at mid height: 0.1 is near
        // the left edge, 0.5 the centre and 0.9 near the right.
        rule.onNodeWithTag("reader", useUnmergedTree = true).performTouchInput { click(Offset(width * fraction, height / 2f)) }
        rule.mainClock.advanceTimeBy(400)
    }
    /**
     * The comic must still exist in the DAO; the check reruns until it holds.
     */
    private fun stored(comic: Comic, check: (Comic) -> Boolean) = waitFor { runBlocking { graph.comics.dao.comic(comic.id)!!.let(check) } }
    /**
     * A centre tap shows the controls, from which the settings tab opens.
     */
    private fun settingsTab() { tapAt(.5f); rule.onNodeWithContentDescription("阅读设置").performClick() }
    private fun longPressPage() {
        waitTag("reader-page")
        // The long press is repeated on each poll until the save item appears, since an early
        // press may land before the page is ready for it.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithTag("reader-page").onFirst().performTouchInput { longClick() }
            rule.onAllNodesWithText("保存").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun opensFromTheLibraryAtTheSavedPageAndClosesBackToIt() {
        comic(lastRead = 2)
        // A first start may show the onboarding before the library; MainActivity speaks the app's language.
        val skip = graph.settings.language.value.text("稍后绑定")
        // Either the onboarding or the library may come first; the skip is tapped only if it was
        // shown.
        rule.waitUntil(10_000) { listOf(skip, "Book").any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        rule.onAllNodesWithText(skip).fetchSemanticsNodes().firstOrNull()?.let { rule.onNodeWithText(skip).performClick() }
        waitText("Book")
        rule.onAllNodesWithText("Book").onFirst().performClick()
        // The saved index 2 opens as the third of four pages.
        waitText("3 / 4")
        tapAt(.5f)
        rule.onNodeWithContentDescription(graph.settings.language.value.text("返回书架"), useUnmergedTree = true).performClick()
        // The reader is gone once no unmerged node carries its tag.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("reader", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        waitText("Book")
    }

    @Test fun layoutSplitsWidePagesIntoTheCacheAndReportsFailures() {
        // Broken pages with automatic border trimming fail during layout and raise the
        // processing-failed toast.
        open(comic(ReaderConfig(pageMode = 2, borderTrimMode = "auto"), broken = true))
        waitToast("页面处理失败，请重试")
        val comic = comic(ReaderConfig(pageMode = 2, autoSplitHorizontalPages = true), wide = true)
        open(comic)
        // Four wide pages, each split in two, give eight reader pages, and the halves are written
        // as PNGs under reader_cache.
        waitText("1 / 8")
        assertTrue(graph.files.comicDirectory(comic.id).resolve("reader_cache").walk().any { it.name.endsWith(".png") })
    }

    @Test fun eachPageModeShowsItsView() {
        // Page modes 0, 1 and 2 each mount a different view, found by its tag.
        listOf(0 to "curl-reader", 1 to "reader-list", 2 to "reader-pager").forEach { (mode, tag) ->
            open(comic(ReaderConfig(pageMode = mode)))
            waitTag(tag)
        }
    }

    @Test fun swipeTurnsThePageAndSavesIt() {
        val comic = comic()
        open(comic)
        waitText("1 / 4")
        rule.onNodeWithTag("reader-pager").performTouchInput { swipeLeft() }
        waitText("2 / 4")
        // Page 2 of 4 on screen is index 1 in storage.
        stored(comic) { it.lastReadPageIndex == 1 }
    }

    @Test fun rightToLeftTurnsForwardOnTheLeft() {
        // Orientation 1 reads right to left, so a tap near the left edge moves forward.
        open(comic(ReaderConfig(pageMode = 2, orientation = 1)))
        waitText("1 / 4")
        tapAt(.1f)
        waitText("2 / 4")
    }

    @Test fun tapZonesTurnPagesAndOpenTheControls() {
        // With allTapNext set, both edge taps go forward, while the centre tap opens the controls.
        open(comic(ReaderConfig(pageMode = 2, allTapNext = true)))
        waitText("1 / 4")
        tapAt(.1f)
        waitText("2 / 4")
        tapAt(.9f)
        waitText("3 / 4")
        tapAt(.5f)
        rule.onNodeWithContentDescription("返回书架").assertExists()
    }

    @Test fun volumeKeysTurnPagesWhileMounted() {
        graph.settings.setVolumePageTurn(true)
        open(comic())
        waitText("1 / 4")
        // The key is sent to the activity's onKeyDown on the UI thread; volume up moves forward
        // here because volume paging was turned on.
        rule.runOnUiThread { rule.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) }
        waitText("2 / 4")
        rule.runOnUiThread { rule.activity.setContent { } }
        rule.waitForIdle()
        // Once the reader leaves the composition, the activity's volume hook is cleared.
        assertNull(rule.activity.readerVolumeAction)
    }

    @Test fun autoPagingTurnsToTheLastPageAndStops() {
        open(comic(ReaderConfig(pageMode = 2, autoPagingDuration = 1f)))
        waitText("1 / 4")
        settingsTab()
        rule.onNodeWithContentDescription("开始自动翻页").performClick()
        waitText("4 / 4")
        settingsTab()
        // The start button shows again, so paging stopped at the last page.
        rule.onNodeWithContentDescription("开始自动翻页").assertExists()
    }

    @Test fun settingsAreStoredAndReadBack() {
        val comic = comic()
        open(comic)
        waitText("1 / 4")
        settingsTab()
        // Toggling the tap option is stored in the comic's config; reopening then proves it is
        // read back, since a left tap now moves forward.
        rule.onNodeWithText("点击全局下一页").performClick()
        stored(comic) { it.config.allTapNext }
        open(comic)
        waitText("1 / 4")
        tapAt(.1f)
        waitText("2 / 4")
    }

    @Test fun thumbnailJumpIsSavedAsThePosition() {
        val comic = comic()
        open(comic)
        waitText("1 / 4")
        tapAt(.5f)
        // Thumbnail 3 jumps to index 2, which is stored as the reading position.
        rule.onNodeWithText("3").performClick()
        waitText("3 / 4")
        stored(comic) { it.lastReadPageIndex == 2 }
    }

    @Test fun pageMenuSavesTheImage() {
        open(comic())
        longPressPage()
        rule.onNodeWithText("保存").performClick()
        waitToast("图片已保存到相册")
    }

    @Test fun pageMenuBookmarksThePage() {
        val comic = comic()
        open(comic)
        longPressPage()
        rule.onNodeWithText("书签").performClick()
        // The long press hits the first page node, so page index 0 is the one bookmarked.
        waitFor { runBlocking { graph.comics.dao.pages(comic.id)[0].bookmarked } }
    }

    @Test fun toolbarOpensTheExportSheetAndAFailedExportSaysSo() {
        // A paid account keeps the access wall out of the way, so the export itself runs.
        StandInGateway.signUpPaid(graph.accounts)
        val comic = comic()
        open(comic)
        waitText("1 / 4")
        // Pages gone from storage make the export fail with an ordinary I/O error.
        graph.files.comicDirectory(comic.id).listFiles()!!.forEach { it.delete() }
        tapAt(.5f)
        rule.onNodeWithContentDescription("导出漫画").performClick()
        waitText("存储到文件")
        rule.onNodeWithText("存储到文件").performClick()
        waitText("继续")
        rule.onNodeWithText("继续").performClick()
        waitToast("导出失败，请检查可用空间后重试")
    }

    /** The curl view alone, on pages 0 and 1 with a broken page 2, opened at page 1. */
    @Test fun curlViewSettlesRequestsForFailedPagesAndDecodesTrimmedNeighboursAgain() {
        val comic = comic(count = 2)
        val directory = graph.files.comicDirectory(comic.id)
        // Three images are listed; the third is overwritten below with text so it cannot decode.
        val images = listOf(0, 1, 2).map { CurlPageView.Image("$it", File(directory, "$it.png")) }
        File(directory, "2.png").writeText("no image")
        val finished = mutableListOf<Int>()
        lateinit var view: CurlPageView
        rule.runOnUiThread {
            // Finished requests are recorded by page index, and view errors are fed into the same
            // toast list the waits read.
            view = CurlPageView(rule.activity).apply { onRequestFinished = { finished += it }; onError = { toasts += it } }
            rule.activity.setContentView(view)
        }
        waitFor { view.width > 0 }
        rule.runOnUiThread { view.configure(images, 1, 0, Color.BLACK, null, false) }
        // Opening at page 1 caches two frames: page 1 and its neighbour, page 0.
        waitFor { view.cachedFrameCount == 2 }
        // A drag toward page 0 holds a turn; a request for the failed page 2 then rolls it back.
        fun drag(to: Float) = rule.runOnUiThread {
            val time = SystemClock.uptimeMillis()
            // A down at 30 percent and a move to the given fraction 50 ms later, with no up event,
            // so the turn stays held.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width * .3f, view.height / 2f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, view.width * to, view.height / 2f, 0))
        }
        drag(.6f)
        assertTrue(view.turnProgress != null)
        rule.runOnUiThread { view.requestTurn(2) }
        // The request for page 2 finishes even though it failed, and the failure reaches onError.
        waitFor { 2 in finished }
        waitToast("无法读取漫画页")
        // Memory pressure keeps only page 1; a blocked swipe decodes page 0 again for the next one.
        rule.runOnUiThread { view.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }
        assertEquals(1, view.cachedFrameCount)
        drag(.6f)
        waitFor { view.cachedFrameCount == 2 }
    }

    @Test fun readingKeepsTheScreenOnWithTheClockLine() {
        open(comic())
        waitText("1 / 4")
        // A function, so each call reads the window flags at that moment.
        val flags = { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(flags() != 0)
        // The clock line is found by the colon in its time text.
        assertTrue(rule.onAllNodesWithText(":", substring = true).fetchSemanticsNodes().isNotEmpty())
        rule.runOnUiThread { rule.activity.setContent { } }
        rule.waitForIdle()
        // Removing the reader clears the keep-screen-on flag.
        assertEquals(0, flags())
    }
}
