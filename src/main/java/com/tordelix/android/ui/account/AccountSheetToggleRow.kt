/*
 * Renders two 44dp-tall tappable texts inside a FlowRow: one flips between register and login
 * modes, and the other raises the help flag. The mode toggle first drops input focus and hides the
 * keyboard. It then flips registering, wipes both password fields and clears the model's error, so
 * typed secrets and stale messages do not carry into the other mode.
 */
package com.tordelix.android.ui.account

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText

internal class AccountSheetToggleRow(
    private val form: State<AccountFormState>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: AccountViewModel,
    private val registering: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val registerConfirm: MutableState<String>,
    private val help: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        Text(
            text = when (registering.value) {
                true -> "已有账号，去登录"
                false -> "注册账号"
            },
            modifier = Modifier.height(44.dp).wrapContentHeight().testTag("account-toggle-mode").iosClick {
                // Taps are ignored while the form is busy, so mode and fields stay as they were
                // while a request is in progress.
                if (!form.value.busy) {
                    accountSheetClearInputFocus(focus, keyboard)
                    registering.value = !registering.value
                    // Only the password fields are reset; phone is not held here and keeps its
                    // value across the mode switch.
                    password.value = ""
                    registerConfirm.value = ""
                    model.clearError()
                }
            },
            style = iosText(14),
            color = IosPalette.text,
        )
        Text(
            text = "忘记密码？联系客服",
            modifier = Modifier.height(44.dp).wrapContentHeight().iosClick {
                accountSheetClearInputFocus(focus, keyboard)
                help.value = true
            },
            style = iosText(13),
            color = IosPalette.placeholder,
        )
    }
}
