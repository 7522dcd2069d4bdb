/*
 * Copies an export file from the app's provider into a document the user picks. onCreate checks
 * the "source" extra, then opens the system create-document picker. The picker uses the intent's
 * type and its "name" extra as the suggested title. The result callback streams the source into
 * the chosen URI on the IO dispatcher and shows a toast. It finishes the activity on every path.
 * Any failure deletes the destination.
 */
package com.tordelix.android.comicexporter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportSaveActivity : ComponentActivity() {

    private val create = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val destination = it.data?.data
        // A cancelled picker or a missing URI leaves nothing to write, so the activity just
        // closes.
        if (it.resultCode != Activity.RESULT_OK || destination == null) { finish(); return@registerForActivityResult }
        lifecycleScope.launch {
            try {
                val source = source() ?: error("Invalid export")
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the target, so no bytes from longer earlier content
                    // remain. A null stream throws here, and the error path below handles it.
                    contentResolver.openInputStream(source)!!.use { input -> contentResolver.openOutputStream(destination, "wt")!!.use { output ->
                        val buffer = ByteArray(1 shl 16)
                        while (true) {
                            // Stops the copy between chunks once the lifecycle scope is cancelled.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }}
                }
                ToastManager.show("\u6587\u4ef6\u5df2\u4fdd\u5b58", ToastKind.SUCCESS)
            } catch (expected: CancellationException) {
                throw expected
            } catch (_: Exception) {
                // The delete is best effort, so its own failure is ignored.
                withContext(Dispatchers.IO) { runCatching { DocumentsContract.deleteDocument(contentResolver, destination) } }
                ToastManager.show("\u6587\u4ef6\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", ToastKind.ERROR)
            } finally { finish() }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without a valid source, the activity closes before any picker appears.
        if (source() == null) { finish(); return }
        setContent {}
        // The picker is launched only on first creation. After recreation, its result returns to
        // the re-registered launcher.
        if (state == null) create.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(intent.type ?: "application/octet-stream").putExtra(Intent.EXTRA_TITLE, intent.getStringExtra("name") ?: "MMReader"))
    }

    // Only accepts exports served by the app's own feedback provider.
    private fun source(): Uri? = intent.getStringExtra("source")?.let { Uri.parse(it) }
        ?.takeIf { it.scheme == "content" && it.authority == "$packageName.feedback" && it.path?.startsWith("/comic_exports/") == true }
}
