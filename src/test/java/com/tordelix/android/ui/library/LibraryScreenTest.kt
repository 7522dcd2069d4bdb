/*
 * Runs the library screen inside MainActivity under Robolectric. Tests seed comics, nests and
 * import tasks straight through the DAO, then drive the UI by text, tag and content description.
 * Each test first calls library(), which switches to Simplified Chinese and passes the onboarding,
 * so the literal texts the tests look for are in that language. Every wait polls for up to ten
 * seconds and idles the main looper on each pass, because DAO writes reach the screen through
 * flows. stored() polls the database the same way to confirm what a UI action persisted.
 */
package com.tordelix.android.ui.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.WorkManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.tordelix.android.app.MainActivity
import com.tordelix.android.app.TordeLixApplication
import com.tordelix.android.app.factory
import com.tordelix.android.comicimporter.ComicImportTest
import com.tordelix.android.comicimporter.TestFiles
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.ImportTask
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.Page
import com.tordelix.android.comicmanager.models.newId
import com.tordelix.android.platform.AppLanguage
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.cloud.CloudViewModel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import com.tordelix.android.NativeWarmUp

/** The library's jobs, from MainActivity through LibraryViewModel, ComicRepository and the DAO. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TordeLixApplication::class, qualifiers = "w411dp-h891dp")
class LibraryScreenTest {
    /**
     * The lower order makes this rule wrap the compose rule, so it starts before MainActivity
     * launches and ends after it closes.
     */
    @get:Rule(order = -100) val warmUp = NativeWarmUp()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through a getter, so every use goes to the application of the activity the rule
     * currently holds.
     */
    private val graph get() = (rule.activity.application as TordeLixApplication).graph
    private val dao get() = graph.comics.dao

    /** A comic of two page images, stored through the DAO. */
    private fun comic(title: String, nest: String? = null, read: Long = 0, order: Long? = null): Comic = runBlocking {
        val id = newId()
        val directory = graph.files.comicDirectory(id).apply { mkdirs() }
        val pages = (0 until 2).map { index ->
            ImageIO.write(BufferedImage(70, 100, BufferedImage.TYPE_INT_RGB), "png", File(directory, "$index.png"))
            Page(comicId = id, index = index.toLong(), path = "$id/$index.png", width = 70, height = 100)
        }
        Comic(id = id, title = title, format = "zip", coverPath = pages[0].path, pageCount = 2, lastReadAt = read, nestId = nest, nestOrder = order)
            .also { dao.insertComic(it); dao.insertPages(pages) }
    }

    /**
     * Inserts the nest and returns it, so tests can build tile tags and nestId values from its id.
     */
    private fun nest(name: String) = Nest(name = name).also { runBlocking { dao.insertNest(it) } }

    /** In Simplified Chinese, the texts the code gives, passes the onboarding a first start shows. */
    private fun library() {
        // The language is set on the UI thread before any text is looked up, because the skip text
        // below and every literal in the tests are in this language.
        rule.runOnUiThread { graph.settings.setLanguage(AppLanguage.SimplifiedChinese) }
        text("稍后绑定").performClick()
        waitText("本地漫画")
    }

    /**
     * Waits for the text, then takes the first match, because the same text can sit on more than
     * one node.
     */
    private fun text(value: String) = waitText(value).let { rule.onAllNodesWithText(value).onFirst() }
    /**
     * Each poll idles the main looper so queued flow emissions and recompositions run; without it
     * the condition could stay false until the limit.
     */
    private fun waitText(value: String) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
    private fun waitTag(tag: String) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(tag: String) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }
    private fun longPress(tag: String) { waitTag(tag); rule.onNodeWithTag(tag).performTouchInput { longClick() } }
    /**
     * Runs the suspending check to completion on each poll, so a UI action is confirmed in storage
     * rather than only on screen.
     */
    private fun stored(check: suspend () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runBlocking { check() } }
    /**
     * Replaces the whole field text, so a second call after a refused entry does not append to the
     * first value.
     */
    private fun type(value: String) { waitTag("text-input-popup"); rule.onNodeWithTag("text-input-popup").performTextReplacement(value) }
    /** Opens the local tab's import entry and picks [file] as the document picker would. */
    private fun importFile(file: File) {
        rule.onNodeWithContentDescription("添加漫画").performClick()
        text("本地文件").performClick()
        // Takes the picker launch the import entry started and answers it with RESULT_OK and a Uri
        // of the given file, as a user's pick would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    /**
     * A cache subdirectory, created on each read, where tests write the files they import.
     */
    private val picked get() = File(rule.activity.cacheDir, "picked").apply { mkdirs() }
    /**
     * Scoped to the activity, so reads within one activity instance return the same
     * CloudViewModel; the factory only runs when none exists yet.
     */
    private val cloud get() = ViewModelProvider(rule.activity, factory { CloudViewModel(graph) })[CloudViewModel::class.java]

    @Before
    fun freshWorkManager() = ComicImportTest.resetWorkManager()

    @Test fun localTabShowsNestsComicsRecentAndStorage() {
        val box = nest("Box")
        comic("Inside", box.id)
        val read = comic("Alpha", read = 100)
        comic("Beta")
        library()
        // Tiles carry tags built from ids with the prefixes nest-, comic- and recent-, so the read
        // comic appears both in the grid and in the recent row.
        waitTag("nest-${box.id}"); waitTag("comic-${read.id}"); waitTag("recent-${read.id}")
        waitText("Beta")
        // A nest's comics show only inside it.
        assertTrue(rule.onAllNodesWithText("Inside").fetchSemanticsNodes().isEmpty())
        // The storage line closes the grid, below the tiles.
        rule.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-storage"))
        // The storage text is matched inside the node's semantics config string. All three stored
        // comics count, including the one inside Box, giving 3 imported and 2 more; the English
        // test with one comic expects 1 and 4.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithTag("library-storage").fetchSemanticsNodes().any { node -> node.config.toString().contains("已导入3本，还可添加2本") } }
    }

    @Test fun emptyLibraryImportsLocalFilesAndBindsDrives() {
        library()
        rule.onNodeWithTag("library-placeholder").performClick()
        text("本地文件").performClick()
        // The picker is launched for documents.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_OPEN_DOCUMENT }
        rule.onNodeWithTag("library-placeholder").performClick()
        text("百度网盘").performClick()
        // Any of an authorization, a notice or a busy flag counts, so the test passes whichever
        // way the drive binding starts.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); cloud.authorization.value != null || cloud.notice.value != null || cloud.busy.value }
    }

    @Test fun searchFiltersAndCancelCloses() {
        comic("Alpha"); comic("Beta")
        library()
        waitText("Beta")
        // onNode requires exactly one match, so the search field must be the only node with a
        // set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("alp")
        // Beta disappears first, and the lowercase query alp must still keep Alpha, so the filter
        // ignores case.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("Beta").fetchSemanticsNodes().isEmpty() }
        waitText("Alpha")
        rule.onNodeWithContentDescription("关闭搜索").performClick()
        waitText("Beta")
    }

    @Test fun sortChoosesFieldFlipsDirectionAndIsSaved() {
        comic("B"); comic("A")
        library()
        rule.onNodeWithContentDescription("排序").performClick()
        // The first tap selects the created-time field; the menu is opened again for the second
        // tap on the same field.
        text("创建时间").performClick()
        rule.onNodeWithContentDescription("排序").performClick()
        text("创建时间").performClick()
        // The sort choice lives in the library_sort preferences: field holds the chosen field's
        // index, and ascending followed by that index holds its direction.
        val prefs = rule.activity.getSharedPreferences("library_sort", Context.MODE_PRIVATE)
        // Created starts newest first; tapping it again while active flips it.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); prefs.getInt("field", 0) == 1 && prefs.getBoolean("ascending1", false) }
    }

    @Test fun cloudTabDownloadsAndSidebar() {
        library()
        text("云端").performClick()
        waitText("点击开启漫画之旅")
        rule.onNodeWithContentDescription("下载任务").performClick()
        // The download icon changes CloudViewModel's route to downloads; the test reads the view
        // model directly rather than the screen.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); cloud.route.value == "downloads" }
        // The cloud view is closed through the view model before the local tab's menu is expected
        // to open the sidebar.
        rule.runOnUiThread { cloud.close() }
        text("本地漫画").performClick()
        rule.onNodeWithContentDescription("菜单").performClick()
        waitTag("sidebar")
    }

    @Test fun newNestRefusesEmptyNameThenRenames() {
        val book = comic("Book")
        library()
        rule.onNodeWithContentDescription("新建漫画集").performClick()
        // Spaces only: creation must be refused, so the popup is still there when waitTag checks
        // it next.
        type("   ")
        text("创建").performClick()
        waitTag("text-input-popup")
        type("Shelf")
        text("创建").performClick()
        // singleOrNull keeps the check false while more than one nest exists, so exactly one nest
        // named Shelf must be stored.
        stored { graph.comics.nests.first().singleOrNull()?.name == "Shelf" }
        // The new nest opens: rename it from its menu.
        rule.onNodeWithContentDescription("更多").performClick()
        text("重命名").performClick()
        type("Shelf2")
        text("修改").performClick()
        stored { graph.comics.nests.first().single().name == "Shelf2" }
        rule.onNodeWithContentDescription("返回").performClick()
        // Back in the library, a long press on a comic tile opens the same rename flow for comics,
        // checked by its stored title.
        longPress("comic-${book.id}")
        text("重命名").performClick()
        type("BookX")
        text("修改").performClick()
        stored { dao.comic(book.id)?.title == "BookX" }
    }

    @Test fun comicMenuMovesClearsRecentAndDeletes() {
        val box = nest("Box")
        val read = comic("Read", read = 100)
        val other = comic("Other")
        library()
        longPress("recent-${read.id}")
        text("从最近阅读中移除").performClick()
        // Removing from recent reads resets lastReadAt to zero rather than deleting the comic.
        stored { dao.comic(read.id)!!.lastReadAt == 0L }
        longPress("comic-${read.id}")
        text("添加到漫画集").performClick()
        // The nest in the move sheet, not the library's tile under it; the sheet merges its grid's tag away.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithTag("nest-choice-grid", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Box") and hasAnyAncestor(hasTestTag("nest-choice-grid")), useUnmergedTree = true).performClick()
        text("确定").performClick()
        // Confirming the move sets the comic's nestId to Box; back is then pressed before the next
        // long press on a library tile.
        stored { dao.comic(read.id)!!.nestId == box.id }
        rule.onNodeWithContentDescription("返回").performClick()
        longPress("comic-${other.id}")
        text("删除").performClick()
        text("确定").performClick()
        stored { dao.comic(other.id) == null }
    }

    @Test fun nestMenuDissolvesAndNestScreenReads() {
        val box = nest("Box")
        val a = comic("A", box.id)
        comic("B", box.id)
        val second = nest("Second")
        comic("C", second.id)
        library()
        longPress("nest-${second.id}")
        text("解散").performClick()
        text("确定").performClick()
        // Dissolving removes the nest row but keeps its comic, now with a null nestId, so C must
        // still exist.
        stored { graph.comics.nests.first().none { it.id == second.id } && graph.comics.comics.first().any { it.title == "C" && it.nestId == null } }
        waitTag("nest-${box.id}")
        rule.onNodeWithTag("nest-${box.id}").performClick()
        waitTag("collection-card-${a.id}")
        rule.onNodeWithTag("collection-card-${a.id}").performClick()
        // The reader opens on the comic's first page.
        waitText("1 / 2")
    }

    @Test fun selectionSelectsAllAndDeletesAfterConfirmation() {
        val a = comic("A"); comic("B")
        library()
        waitTag("comic-${a.id}")
        rule.onNodeWithContentDescription("管理漫画").performClick()
        // The actions show once a comic is picked.
        waitTag("management-item-${a.id}")
        // Picking one comic reveals the select-all and delete actions; select-all then covers both
        // comics.
        rule.onNodeWithTag("management-item-${a.id}").performClick()
        rule.onNodeWithContentDescription("全选").performClick()
        rule.onNodeWithContentDescription("删除").performClick()
        text("确定").performClick()
        stored { graph.comics.comics.first().isEmpty() }
    }

    @Test fun reorderMovesDownThroughTheAccessibilityAction() {
        val box = nest("Box")
        val a = comic("A", box.id, order = 0)
        val b = comic("B", box.id, order = 1)
        library()
        waitTag("nest-${box.id}")
        rule.onNodeWithTag("nest-${box.id}").performClick()
        // This description switches the nest view to the list in which each comic has a reorder
        // handle.
        rule.onNodeWithContentDescription("漫画列表").performClick()
        waitTag("reorder-${a.id}")
        // The move-down custom action is looked up by its label on the handle of A, the comic at
        // order 0.
        val action = rule.onNodeWithTag("reorder-${a.id}").fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == "下移" }
        // Invoked on the UI thread; it returns true when the action was handled.
        rule.runOnUiThread { assertTrue(action.action()) }
        // A moves from order 0 to 1 and B from 1 to 0: the two swap.
        stored { dao.comic(a.id)!!.nestOrder == 1L && dao.comic(b.id)!!.nestOrder == 0L }
    }

    @Test fun unpaidCoverOpensThePaywall() {
        val book = comic("Book")
        library()
        longPress("comic-${book.id}")
        text("更换封面").performClick()
        // Without a paid account, changing the cover ends in a pending access wall; the longer
        // limit leaves room for that check.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); graph.access.wall.value != null }
    }

    @Test fun unpaidExportOpensThePaywall() {
        val book = comic("Book")
        library()
        longPress("comic-${book.id}")
        text("导出漫画").performClick()
        // The menu item and the export sheet then both show this text; the wait needs at least two
        // matches before the second is tapped.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("导出漫画").fetchSemanticsNodes().size >= 2 }
        rule.onAllNodesWithText("导出漫画")[1].performClick()
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); graph.access.wall.value != null }
    }

    @Test fun failedImportShowsAToast() {
        library()
        val task = ImportTask(sourceUri = "content://x", displayName = "x.zip")
        runBlocking { dao.insertTask(task) }
        val shown = mutableListOf<String>()
        // Collects on an unconfined dispatcher, so each toast text lands in the list as it is
        // emitted, before the toast hides again.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { ToastManager.message.collect { it?.let { message -> shown += message.text } } }
        // Lets the screen settle with the task in its first state before the DAO marks it failed
        // with the error text.
        rule.waitForIdle()
        runBlocking { dao.taskState(task.id, "failed", 0, "Broken archive") }
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); "Broken archive" in shown }
        watch.cancel()
    }

    @Test fun importEntryAddsToALibraryWithComicsAndABoundDrive() {
        comic("A"); comic("B")
        // A bound drive and stored comics put the library in the state where import goes through
        // the add button rather than the placeholder.
        runBlocking { graph.database.cloud().saveDrive(CloudDrive(id = newId(), name = "Drive")) }
        library()
        // A one-page archive of a 30×40 PNG; once imported, its title comes from the file name,
        // Third.
        importFile(TestFiles.zip(File(picked, "Third.zip"), listOf("1.png" to TestFiles.png(30, 40))))
        waitText("Third")
    }

    @Test fun runningImportShowsItsProgressAndAFailedOneRetries() {
        comic("A")
        library()
        runBlocking { dao.insertTask(ImportTask(sourceUri = "content://x", displayName = "Running.zip", state = "parsing", progress = 40)) }
        // A task in parsing state at 40 percent shows its name and progress in one line.
        waitText("正在导入 Running.zip · 40%")
        // Plain text under a .zip name, so parsing fails and the task ends failed with an error
        // message.
        importFile(File(picked, "Broken.zip").apply { writeText("not an archive") })
        stored { graph.comics.tasks.first().any { it.displayName == "Broken.zip" && it.state == "failed" } }
        val broken = runBlocking { graph.comics.tasks.first().first { it.displayName == "Broken.zip" } }
        // The shown error is the stored one, read back from the task rather than written in the
        // test.
        waitText(broken.error!!)
        rule.onNodeWithTag("import-task-${broken.id}").performClick()
        // The tap schedules the import a second time, and it fails as the first did.
        val works = WorkManager.getInstance(rule.activity)
        // Two work entries under import:<id>, both finished, plus a failed task prove the tap
        // enqueued a second run.
        stored { works.getWorkInfosByTag("import:${broken.id}").get().let { it.size == 2 && it.all { work -> work.state.isFinished } } && dao.task(broken.id)?.state == "failed" }
        waitText(broken.error!!)
    }

    @Test fun storageLineReadsInTheChosenLanguage() {
        comic("A")
        library()
        // Switches to English after the library loads; the storage line must follow without a
        // restart.
        rule.runOnUiThread { graph.settings.setLanguage(AppLanguage.English) }
        // The storage line joins the grid once its size is counted, so the scroll is tried until it is there.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runCatching { rule.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-storage")) }.isSuccess }
        // One comic stored gives 1 imported and 4 more, the same total as 3 and 2 in the Chinese
        // test.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithTag("library-storage").fetchSemanticsNodes().any { node -> node.config.toString().contains("1 imported, 4 more can be added") } }
    }
}
