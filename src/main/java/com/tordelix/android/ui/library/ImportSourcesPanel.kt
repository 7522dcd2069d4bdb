/*
 * Shows a wrapping row of four import-source tiles. Every tile first closes the import popup by
 * setting importPopup to false, then passes the nestId value read at click time, which may be
 * null, either to onImport or to CloudViewModel.bindFromLibrary.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.ui.cloud.CloudViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * FlowRow is still an experimental layout API, so the opt-in is needed for this function to
 * compile without warnings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ImportSourcesPanel(
    importPopup: MutableState<Boolean>,
    scope: CoroutineScope,
    tabs: PagerState,
    onImport: (String?) -> Unit,
    nestId: MutableState<String?>,
    cloud: CloudViewModel,
) {
    // Tiles wrap onto new rows when the width runs out, with 12dp gaps both ways and each row
    // centred horizontally.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ImportSource(R.drawable.ios_import_files_local, "本地文件") {
            importPopup.value = false
            // scrollToPage suspends, so it runs in a coroutine on the given scope; onImport is
            // called right away and does not wait for the scroll to finish.
            scope.launch { tabs.scrollToPage(0) }
            onImport(nestId.value)
        }
        ImportSource(R.drawable.ios_import_files_baidu, "百度网盘") {
            importPopup.value = false
            // The two cloud tiles differ only in driveType: 1 here and 2 for the network storage
            // tile.
            cloud.bindFromLibrary(nestId = nestId.value, driveType = 1)
        }
        ImportSource(R.drawable.ios_import_files123, "123网盘") {
            importPopup.value = false
            // No drive type is passed here, so bindFromLibrary's default drive type applies,
            // unlike the drive type 1 and drive type 2 options.
            cloud.bindFromLibrary(nestId = nestId.value)
        }
        ImportSource(R.drawable.ios_import_files_cloud, "网络存储") {
            importPopup.value = false
            cloud.bindFromLibrary(nestId = nestId.value, driveType = 2)
        }
    }
}
