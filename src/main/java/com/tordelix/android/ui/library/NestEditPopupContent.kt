package com.tordelix.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest

/** 文本输入 popup——重命名漫画集(renameNest) / 重命名漫画(renameComic) / 新建漫画集(createNest)。标题/按钮随 shownEdit 切。
 *  点确认后：重命名直接执行；createNest 完成后回填 nestId 切进新漫画集。 */
internal class NestEditPopupContent(
    private val selection: MutableState<Boolean>,   // 选择模式是否激活
    private val model: LibraryViewModel,
    private val actionIds: Set<String>,             // 当前工作集 ids（createNest 多选时的初始成员）
    private val nestId: MutableState<String?>,     // 当前所在漫画集ID，新建漫画集后切进它
    private val selectedIds: MutableState<Set<String>>,
    private val initial: MutableState<String>,
    private val edit: MutableState<String?>,
    private val moveSheet: MutableState<Boolean>,
    private val selectedComic: MutableState<Comic?>,
    private val selectedNest: MutableState<Nest?>,
) {
    @Composable
    operator fun invoke(shownEdit: String) {
        // The local initial shadows the property and is read once per composition as the starting
        // text.
        val initial = this.initial.value
        // Any shownEdit other than createNest gets the rename title and the 修改 label.
        val title = if (shownEdit == "createNest") "新建漫画集" else "新名称"
        TextInputPopup(initial = initial, title = title,
            onDismiss = { edit.value = null; if (!moveSheet.value && !selection.value) { selectedComic.value = null; selectedNest.value = null } },
            confirmLabel = if (shownEdit == "createNest") "创建" else "修改",
            ) { value ->
            when (edit.value) {
                "renameNest" -> selectedNest.value?.let { model.renameNest(it.id, value) }
                "renameComic" -> selectedComic.value?.let { model.rename(it.id, value) }
                "createNest" -> {
                    // 多选再点创建 → 该次 createNest 含当前工作集成员，否则只含选中的漫画
                    val selectedIds = if (moveSheet.value || selection.value) actionIds
                        else selectedComic.value?.let { setOf(it.id) } ?: emptySet()
                    // nestId is set to whatever id createNest passes back to the callback.
                    model.createNest(value, selectedIds) { nestId.value = it }   // 新建后切进新漫画集
                }
            }
            // The action follows edit.value while the title follows shownEdit. A rename with no
            // selected target, or an unknown value, does nothing but still reaches this reset.
            edit.value = null; selectedComic.value = null; selectedNest.value = null
            // This is the selectedIds property; the createNest local ended with its branch. Unlike
            // dismiss, confirm always leaves selection mode and closes the move sheet.
            selection.value = false; selectedIds.value = emptySet(); moveSheet.value = false
        }
    }
}
