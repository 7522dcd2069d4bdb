/*
 * Shows a password prompt for an import that is waiting on an answer, and sends that answer back
 * through ComicImportPasswordMediator. ImportPasswordHostBody reads and writes two caller-owned
 * MutableStates as the user types and toggles the remember checkbox. All three exits (the keyboard
 * Done action, the confirm button and the cancel button) go through the top-level finish, which
 * hands the mediator the request id, the password or null, and the remember flag.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.tordelix.android.comicimporter.ComicImportPasswordMediator

/**
 * Keeps no state of its own and never resets password or rememberPassword, so whatever they hold
 * stays until the caller changes them.
 */
internal class ImportPasswordHostBody(
    private val focus: FocusRequester,
    private val current: ComicImportPasswordMediator.Request,
    private val password: MutableState<String>,
    private val rememberPassword: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Keyed on Unit, so focus is requested once when Content enters composition, not on each
        // recomposition; the field below attaches the requester.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            Modifier
                .fillMaxWidth()
                .background(IosPalette.theme)
                .statusBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When the request is marked incorrect, a retry hint appears above the field;
            // otherwise nothing takes its place.
            if (current.incorrect) {
                Text(tr("密码不正确，请重试"), color = IosPalette.placeholder, style = iosText(12))
            }

            // Reading the state here makes each write in onValueChange recompose the field with
            // the new text.
            val value = password.value
            val style = iosText(18, FontWeight.SemiBold).copy(color = IosPalette.text, textAlign = TextAlign.Center)
            // Done on the keyboard submits exactly as the confirm button does.
            BasicTextField(
                value = value,
                // Input is capped at 256 characters
                onValueChange = { nextValue: String -> password.value = nextValue.take(256) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(IosPalette.background)
                    .focusRequester(focus),
                textStyle = style,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { finish(current, password, rememberPassword) }),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(IosPalette.text),
                decorationBox = { innerTextField ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The Box centres the inner field inside the fixed 44 dp height.
                        innerTextField()
                    }
                },
            )

            // The checkbox is a glyph prefix on the label; a tap only flips rememberPassword,
            // whose value is read later when finish runs.
            Text(
                text = (if (rememberPassword.value) "☑ " else "□ ") + tr("后续同类型文件使用相同密码"),
                modifier = Modifier
                    .align(Alignment.End)
                    .iosClick { rememberPassword.value = !rememberPassword.value },
                color = IosPalette.text,
                style = iosText(12),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width evenly between the two buttons. Cancel sends
                // null for the password but still sends the remember flag.
                IosConfirmButton("取消", false, Modifier.weight(1f)) {
                    finish(current, password, rememberPassword, true)
                }
                IosConfirmButton("确定", true, Modifier.weight(1f)) {
                    finish(current, password, rememberPassword)
                }
            }
        }
    }
}

/** Answers the waiting import: the typed password, or null when cancelled. */
internal fun finish(
    request: ComicImportPasswordMediator.Request,
    password: MutableState<String>,
    remember: MutableState<Boolean>,
    cancel: Boolean = false,
) {
    // toCharArray builds the array from the current text, so "ab" becomes ['a','b'] and an empty
    // field on confirm sends an empty array, not null. Only cancel yields null, whatever was
    // typed.
    ComicImportPasswordMediator.finish(request.id, if (cancel) null else password.value.toCharArray(), remember.value)
}
