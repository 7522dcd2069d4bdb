/*
 * Renders the library screen from state holders that the caller owns and passes in, so every
 * button and callback here only writes those holders and leaves the resulting dialogs, popups and
 * navigation to other code. A call through invoke with a non-null nest shows NestScreen with just
 * that nest's comics in nestComicOrder. With no nest it builds a header with the menu button and
 * search field, then a tab row with page-specific actions, then either a search grid or the local
 * and cloud pager. Editing actions are requested by storing the target in selectedNestState or
 * selectedComicState, preset text in initialState and a key string in editState. Callbacks are
 * wrapped in remember so recompositions reuse the same lambda.
 */
package com.tordelix.android.ui.library

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.app.AppGraph
import com.tordelix.android.comicmanager.models.CloudDrive
import com.tordelix.android.comicmanager.models.Comic
import com.tordelix.android.comicmanager.models.Nest
import com.tordelix.android.comicmanager.models.nestComicOrder
import com.tordelix.android.ui.IosIcon
import com.tordelix.android.ui.IosIconButton
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.cloud.CloudViewModel
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Library content: the open nest's screen, or the search header with the local and cloud tabs. */
internal class LibraryScreenContent(
  private val graph: AppGraph,
  private val onRead: (String) -> Unit,
  private val nestIdState: MutableState<String?>,
  private val importPopupState: MutableState<Boolean>,
  private val selectionNestIdState: MutableState<String?>,
  private val selectionToNestState: MutableState<Boolean>,
  private val selectedIdsState: MutableState<Set<String>>,
  private val selectionState: MutableState<Boolean>,
  private val comicsState: State<List<Comic>>,
  private val selectedComicState: MutableState<Comic?>,
  private val selectedNestState: MutableState<Nest?>,
  private val initialState: MutableState<String>,
  private val editState: MutableState<String?>,
  private val exportingNestState: MutableState<Nest?>,
  private val shown: List<LibraryItem>,
  private val tabs: PagerState,
  private val sidebarState: MutableState<Boolean>,
  private val searchingState: MutableState<Boolean>,
  private val queryState: MutableState<String>,
  private val focus: FocusManager,
  private val scope: CoroutineScope,
  private val cloud: CloudViewModel,
  private val sortMenuState: MutableState<Boolean>,
  private val prefs: SharedPreferences,
  private val sortState: MutableIntState,
  private val directionsState: MutableState<List<Boolean>>,
  private val premium: Boolean,
  private val context: Context,
  private val recent: List<Comic>,
  private val drivesState: State<List<CloudDrive>>,
  private val recentMenuState: MutableState<Comic?>,
  private val library: LibraryViewModel,
) {
  // Being an operator invoke, an instance is called like a composable function and renders the
  // nest screen or the tabbed library depending on whether a nest is passed.
  @Composable
  operator fun invoke(animatedContentScope: AnimatedContentScope, nest: Nest?) {
      if (nest != null) {
        // Lambdas that capture nest are remembered with nest as a key; without it, opening a
        // different nest would keep lambdas that still point to the first one. Rename also copies
        // nest.name into initialState so the dialog starts with the current name. Rename, delete
        // and dissolve differ only in the editState key. Selection is opened with nest.id here,
        // and with no id from the header button.
        NestScreen(graph, nest, comicsState.value.filter { comic -> comic.nestId == nest.id }.sortedWith(nestComicOrder), onRead, remember(nestIdState) { { nestIdState.value = null } }, remember(importPopupState) { { importPopupState.value = true } }, remember(selectionNestIdState, selectionToNestState, selectedIdsState, selectionState, nest) { { openSelection(selectionNestIdState, selectionToNestState, selectedIdsState, selectedComicState, selectedNestState, selectionState, nest.id) } }, remember(nest) { { selectedNestState.value = nest; initialState.value = nest.name; editState.value = "renameNest" } }, remember(nest) { { selectedNestState.value = nest; editState.value = "deleteNest" } }, remember(nest) { { selectedNestState.value = nest; editState.value = "dissolveNest" } }, remember(nest) { { exportingNestState.value = nest } }, remember { { n: Comic -> selectedComicState.value = n } })
      } else {
        // Search field, tab row and content stack vertically, and the content takes the remaining
        // height through weight(1f).
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
          // Modifier order matters here: clip comes before background so the bottom corners are
          // rounded. Background comes before statusBarsPadding so the secondary colour also fills
          // the area under the status bar. height(44.dp) comes after the paddings, so it sets the
          // height of the content inside them.
          Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)).background(IosPalette.secondary).statusBarsPadding().padding(horizontal = 16.dp, vertical = 16.dp).height(44.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // While searching, the menu button is left out, so the weighted search box takes its
            // width.
            if (!searchingState.value) IosIconButton(R.drawable.ios_menu, "\u83dc\u5355", onClick = remember(sidebarState) { { sidebarState.value = true } })
            // Because of weight(1f), the search box fills whatever width the menu button and the
            // cancel icon leave.
            Row(Modifier.weight(1f).height(32.dp).clip(RoundedCornerShape(12.dp)).background(IosPalette.theme).border(2.dp, IosPalette.line, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp), Arrangement.Start, Alignment.CenterVertically) {
              IosIcon(R.drawable.ios_search, null, iosSize = 16.dp)
              // Gaining focus turns searching on, but losing focus never turns it off. Search mode
              // ends only through the cancel icon. The decoration box gets the query state along
              // with the inner field, so it can draw around the current text.
              BasicTextField(queryState.value, remember(queryState) { { s: String -> queryState.value = s } }, Modifier.weight(1f).padding(start = 8.dp).onFocusChanged(remember(searchingState) { { st: FocusState -> if (st.isFocused) { searchingState.value = true } } }), textStyle = iosText(14, color = IosPalette.text), singleLine = true, cursorBrush = SolidColor(IosPalette.text), decorationBox = { innerTextField -> SearchFieldDecoration(queryState, innerTextField) })
              // The cancel icon appears only in search mode, and its click passes the focus
              // manager, the query state and the searching flag to closeSearch.
              if (searchingState.value) Icon(Icons.Outlined.Cancel, tr("\u5173\u95ed\u641c\u7d22"), iosClick(Modifier.size(18.dp), remember(queryState, searchingState, focus) { { closeSearch(focus, queryState, searchingState) } }), tint = IosPalette.placeholder)
            }
          }
          // The tab row and its action buttons are hidden for the whole search.
          if (!searchingState.value) {
            Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp), Arrangement.Start, Alignment.CenterVertically) {
              // A tab title is shown as current by checking tabs.currentPage: page 0 gets 18
              // SemiBold in the text colour, and otherwise it is 16 Normal in the placeholder
              // colour. The tab switch is launched on scope because it runs as a coroutine rather
              // than inside the click.
              Text(tr("\u672c\u5730\u6f2b\u753b"), iosClick(Modifier, remember(scope, tabs) { { scope.launch { selectLocalTab(tabs) } } }), color = if (tabs.currentPage == 0) IosPalette.text else IosPalette.placeholder, style = iosText(if (tabs.currentPage == 0) 18 else 16, if (tabs.currentPage == 0) FontWeight.SemiBold else FontWeight.Normal))
              Spacer(Modifier.width(16.dp))
              // This is the same styling as the local tab, keyed on page 1.
              Text(tr("\u4e91\u7aef"), iosClick(Modifier, remember(scope, tabs) { { scope.launch { selectCloudTab(tabs) } } }), color = if (tabs.currentPage == 1) IosPalette.text else IosPalette.placeholder, style = iosText(if (tabs.currentPage == 1) 18 else 16, if (tabs.currentPage == 1) FontWeight.SemiBold else FontWeight.Normal))
              Spacer(Modifier.weight(1f))
              // The action buttons depend on the page: import, selection, new nest and sort on the
              // local page, downloads on any other page.
              if (tabs.currentPage == 0) {
                // This opens the same import popup flag as the import callback on the nest screen.
                IosIconButton(R.drawable.ios_button_import, "添加漫画", onClick = remember(importPopupState) { { importPopupState.value = true } }, size = 32.dp)
                IosIconButton(R.drawable.ios_checkmark_square_big, "\u7ba1\u7406\u6f2b\u753b", onClick = remember(selectionNestIdState, selectionToNestState, selectedIdsState, selectionState) { { openSelection(selectionNestIdState, selectionToNestState, selectedIdsState, selectedComicState, selectedNestState, selectionState) } }, size = 32.dp)
                // Creating a nest clears the preset text and both selected targets first, so
                // values left over from an earlier rename or comic edit do not carry into the new
                // dialog.
                IosIconButton(R.drawable.ios_folder_add, "\u65b0\u5efa\u6f2b\u753b\u96c6", onClick = remember { { initialState.value = ""; selectedComicState.value = null; selectedNestState.value = null; editState.value = "createNest" } }, size = 32.dp)
                // The Box stacks the sort popover over the sort button, aligned at the top-start
                // corner.
                Box(contentAlignment = Alignment.TopStart) {
                  IosIconButton(R.drawable.ios_sort_square, "\u6392\u5e8f", onClick = remember { { sortMenuState.value = true } }, size = 32.dp)
                  // Whether the popover is shown depends on a nullable value: Unit while
                  // sortMenuState is true, null otherwise. SortPopover receives the preferences
                  // along with the sort and direction states.
                  IosPresentation(if (sortMenuState.value) Unit else null) { SortPopover(sortMenuState, prefs, sortState, directionsState) }
                }
              } else IosIconButton(R.drawable.ios_download_square, "\u4e0b\u8f7d\u4efb\u52a1", onClick = remember(cloud) { { cloud.openDownloads() } }, size = 32.dp)
            }
          }
          // In search mode, LibraryGrid receives the filtered shown items, an empty list as its
          // second argument and null as its last argument. Tapping a nest stores its id in
          // nestIdState, which the caller can pass back as the nest to open. Outside search, the
          // pager fills the remaining height, and LibraryPagerContent draws each page from its
          // index, with 0 as the local tab and 1 as the cloud tab.
          if (searchingState.value) LibraryGrid(graph, shown, emptyList(), comicsState.value, onRead, remember(nestIdState) { { s: String -> nestIdState.value = s } }, remember { { c: Comic -> selectedComicState.value = c } }, remember { { n: Nest -> selectedNestState.value = n } }, remember(importPopupState) { { importPopupState.value = true } }, null) else HorizontalPager(tabs, Modifier.weight(1f), verticalAlignment = Alignment.Top) { pager ->
            LibraryPagerContent(pager, nestIdState, graph, shown, selectedComicState, selectedNestState, premium, recent, context, onRead, cloud, importPopupState, comicsState, drivesState, recentMenuState, library)
          }
        }
      }
    }
}
