/*
 * Provides the library's single-line search input, bound to a shared query state, and its
 * decoration, which shows a translated placeholder hint while the query is empty.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosLabel
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

/**
 * Each keystroke writes straight into query, so any reader of that state sees every edit. The hint
 * is drawn in the same Box before the inner field, and it goes away after the first character.
 */
@Composable
internal fun SearchField(query:MutableState<String>)=BasicTextField(value=query.value,onValueChange={query.value=it},singleLine=true,textStyle=iosText(15,color=iosLabel()),decorationBox={inner->Box{if(query.value.isEmpty())Text(tr("漫画/漫画集"),style=iosText(14),color=IosPalette.placeholder);inner()}})

/** The library search field's decoration: the hint while the query is empty, then the field. */
@Composable
internal fun SearchFieldDecoration(query:MutableState<String>,inner:@Composable ()->Unit)=Box{if(query.value.isEmpty())Text(tr("漫画/漫画集"),style=iosText(14),color=IosPalette.placeholder);inner()}
