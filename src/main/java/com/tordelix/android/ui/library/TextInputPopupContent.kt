/*
 * Builds a popup anchored at the top of the screen where the user types one line of text and then
 * confirms or cancels. TextInputPopup owns the text state and a focus requester and passes both,
 * inside an IosPanel, to TextInputPopupContent. That content asks for focus once when it first
 * appears and writes each keystroke back into the shared state. It uses TextInputPopupField to
 * draw the placeholder behind the field. The keyboard Done action and the confirm button both send
 * the trimmed text to onConfirm only when it is not blank, while cancel calls onDismiss directly.
 */
package com.tordelix.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import com.tordelix.android.ui.IosPanel
import com.tordelix.android.ui.tr
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosConfirmButton
import com.tordelix.android.ui.iosText

/**
 * Keeps no state of its own: the caller's text state is read and written here, and the caller's
 * requester is attached to the field below.
 */
@Composable
internal fun ColumnScope.TextInputPopupContent(
    text: MutableState<String>,
    placeholder: String,
    confirmText: String,
    focus: FocusRequester,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .background(IosPalette.theme)
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Keyed on Unit, so the focus request runs once when this column enters composition rather
        // than on every recomposition; it relies on the focusRequester modifier on the field using
        // the same requester.
        LaunchedEffect(Unit) { requestTextInputFocus(focus) }
        // With the Done action, text "  ab  " gives onConfirm("ab"), while "   " is ignored and
        // the popup stays open.
        BasicTextField(
            text.value,
            onValueChange = { text.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(IosPalette.background)
                .wrapContentHeight()
                .focusRequester(focus)
                .testTag("text-input-popup"),
            textStyle = iosText(18, FontWeight.SemiBold, IosPalette.text)
                .copy(textAlign = TextAlign.Center),
            cursorBrush = SolidColor(IosPalette.text),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (text.value.isNotBlank()) onConfirm(text.value.trim())
            }),
            decorationBox = { inner ->
                TextInputPopupField(placeholder, text, inner)
            }
        )
        // Each button has weight 1f, so the two share the row width equally once the 24dp gap is
        // taken out.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            IosConfirmButton("取消", false, Modifier.weight(1f), onDismiss)
            IosConfirmButton(confirmText, true, Modifier.weight(1f)) {
                // This is the same blank check and trim as the Done action, so confirming by
                // keyboard or by button gives the same result.
                if (text.value.isNotBlank()) onConfirm(text.value.trim())
            }
        }
    }
}

/**
 * The text popup shown at the top of the screen: a field starting from [initial], with [title] as
 * its placeholder, and the cancel and [confirmLabel] buttons. Blank text is refused.
 */
@Composable
internal fun TextInputPopup(
    initial: String,
    title: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
) {
    // Read once when the popup opens; later changes to initial do not reset typed text.
    val text = remember { mutableStateOf(initial) }
    // Remembered so the requester attached to the field is the same one the launched focus request
    // uses across recompositions.
    val focus = remember { FocusRequester() }
    IosPanel(onDismiss, Alignment.TopCenter) {
        TextInputPopupContent(text, title, confirmLabel, focus, onDismiss, onConfirm)
    }
}

/** The field's decoration: the placeholder while the text is empty, then the field itself. */
@Composable
internal fun TextInputPopupField(placeholder: String, text: MutableState<String>, inner: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.Center) {
        // The check is isEmpty rather than isBlank, so text made only of spaces hides the
        // placeholder even though confirm would refuse it. Because the placeholder is drawn before
        // inner(), the field sits on top of it in the Box.
        if (text.value.isEmpty()) Text(tr(placeholder), color = IosPalette.placeholder, style = iosText(18, FontWeight.SemiBold))
        inner()
    }
}
