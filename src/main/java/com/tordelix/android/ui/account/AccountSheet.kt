/*
 * Shows the account sheet in one of three modes: signed out (login or registration), signed in, or
 * signed in while changing the password. Field text and modes live in remembered Compose state.
 * The AccountViewModel, held in the sheet's own store, runs the requests and exposes form (busy
 * flag and message) and account (account, connection and message). A LaunchedEffect keyed on the
 * account id resets the form whenever the signed-in account changes, and calls onSignedIn only for
 * an id different from the one the sheet opened with. The helpers below hold the button logic so
 * it reads field values at tap time.
 */
package com.tordelix.android.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tordelix.android.account.AccountConnection
import com.tordelix.android.app.AppGraph
import com.tordelix.android.app.factory
import com.tordelix.android.ui.AccountLegalLinks
import com.tordelix.android.ui.AccountNavigation
import com.tordelix.android.ui.AccountPrimaryAction
import com.tordelix.android.ui.AccountSupportSheet
import com.tordelix.android.ui.IosAction
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.IosPresentation
import com.tordelix.android.ui.IosSheet
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import kotlinx.coroutines.launch

/**
 * Sign in, register, change the password or sign out. The sheet keeps its own view model store,
 * cleared when it leaves the composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountSheet(graph: AppGraph, message: String? = null, onSignedIn: () -> Unit = {}, onClose: () -> Unit) {
    // Remembered once per sheet, so the view model survives recompositions but not the closing of
    // the sheet.
    val owner = remember { AccountSheetOwner() }
    DisposableEffect(owner) { AccountSheetDisposable(owner) }
    val model = remember(owner) {
        ViewModelProvider(owner, factory { AccountViewModel(graph.accounts) })[AccountViewModel::class.java]
    }
    // Kept as State rather than a delegated value, so the login and toggle callbacks read
    // form.value when tapped, not the value from composition time.
    val form = model.form.collectAsStateWithLifecycle()
    val state by model.account.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val registering = remember { mutableStateOf(false) }
    val changing = remember { mutableStateOf(false) }
    val help = remember { mutableStateOf(false) }
    // Field text is remembered only for this sheet; reopening the sheet starts with empty fields.
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val registerConfirm = remember { mutableStateOf("") }
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Rebuilt on each composition. It captures the remembered states, so every instance acts on
    // the same fields.
    val reset = ResetFormCallback(model, focus, keyboard, changing, registering, password, current, next, confirm, registerConfirm)
    val account = state.account
    // The id the sheet opened with: a later, different id means this sheet signed someone in.
    val openedWith = remember { account?.id }
    // Also runs on first composition, which clears the form. Example: opened signed out
    // (openedWith null), a login sets id u1, so the form resets and onSignedIn fires. Opened as
    // u1, logging out makes the id null, which only resets.
    LaunchedEffect(account?.id) {
        reset()
        if (account != null && account.id != openedWith) onSignedIn()
    }

    IosSheet(onClose, true) {
        // The title follows the mode: account when signed in, otherwise registration or login. A
        // back action, which runs reset, is offered only while changing the password.
        AccountNavigation(
            if (account != null) "账号" else if (registering.value) "注册账号" else "登录",
            onClose,
            if (changing.value) reset else null,
        )
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).imePadding()
                .padding(horizontal = 20.dp, vertical = 16.dp).testTag("account-sheet"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Shown when the model reports the account service as not configured; the form still
            // renders below it.
            if (!model.configured) Text("账号服务暂未开放，请稍后再试", color = IosPalette.placeholder, style = iosText(14))
            if (account == null) {
                // The caller's message shows only when it is not blank; state.message is the
                // model's own message.
                message?.takeIf { it.isNotBlank() }?.let { Text(it, color = IosPalette.text, style = iosText(15)) }
                state.message?.let { Text(it, Modifier.testTag("account-state-message"), IosPalette.text, style = iosText(14)) }
                // Every field is disabled while a request is busy.
                AccountField(phone, "手机号", "account-phone", KeyboardType.Phone, form.value.busy)
                AccountField(password, "密码", "account-password", KeyboardType.Password, form.value.busy)
                if (registering.value) AccountField(registerConfirm, "确认密码", "account-confirm", KeyboardType.Password, form.value.busy)
                AccountFormMessage(form.value)
                // Disabled while busy, with the label switched to a wait text.
                AccountPrimaryAction(
                    if (form.value.busy) "请稍候…" else if (registering.value) "注册并登录" else "登录",
                    Modifier.testTag("account-submit"),
                    !form.value.busy,
                    onClick = AccountLoginCallback(model, form, focus, keyboard, registering, phone, password, registerConfirm),
                )
                // The toggle row gets the mode, the password fields and the help flag, alongside
                // the form state and the model.
                val toggle = AccountSheetToggleRow(form, focus, keyboard, model, registering, password, registerConfirm, help)
                FlowRow(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) { toggle(this) }
                AccountLegalLinks()
            } else {
                Text(account.phoneMasked, Modifier.testTag("account-phone-masked"), IosPalette.text, style = iosText(22, FontWeight.Bold))
                Text(
                    when (state.connection) {
                        // CHECKING and OFFLINE get their own line; any other connection shows as
                        // signed in, and OFFLINE prefers the model's message.
                        AccountConnection.CHECKING -> "正在确认登录状态…"
                        AccountConnection.OFFLINE -> state.message ?: "暂时无法连接账号服务"
                        else -> "已登录"
                    },
                    color = IosPalette.placeholder, style = iosText(14),
                )
                // Retry appears only while offline and calls model.refresh.
                if (state.connection == AccountConnection.OFFLINE) {
                    IosAction("重试", modifier = Modifier.fillMaxWidth().testTag("account-refresh"), enabled = !form.value.busy) { model.refresh() }
                }
                // Password mode replaces the change and logout buttons with three fields and a
                // submit button.
                if (changing.value) {
                    AccountField(current, "当前密码", "account-current-password", KeyboardType.Password, form.value.busy)
                    AccountField(next, "新密码", "account-new-password", KeyboardType.Password, form.value.busy)
                    AccountField(confirm, "确认新密码", "account-new-confirm", KeyboardType.Password, form.value.busy)
                    AccountFormMessage(form.value)
                    AccountPrimaryAction("修改密码", Modifier.testTag("account-password-submit"), !form.value.busy) {
                        // Focus and keyboard go away before the request is sent.
                        accountSheetClearInputFocus(focus, keyboard)
                        model.password(current.value, next.value, confirm.value)
                    }
                } else {
                    AccountFormMessage(form.value)
                    // Clears any old message before the password fields appear.
                    IosAction("修改密码", modifier = Modifier.fillMaxWidth().testTag("account-change-password"), enabled = !form.value.busy) {
                        model.clearError()
                        changing.value = true
                    }
                    IosAction("退出登录", modifier = Modifier.fillMaxWidth().testTag("account-logout"), enabled = !form.value.busy) {
                        // Runs in the composition's scope and drops any failure. The sheet changes
                        // only when state.account becomes null, which triggers the reset above.
                        scope.launch { runCatching { graph.accounts.logout() } }
                    }
                }
                // Shown only when signed in; it opens the support sheet below.
                Text(
                    "忘记密码？联系客服",
                    Modifier.height(44.dp).wrapContentHeight().iosClick { help.value = true },
                    IosPalette.placeholder, style = iosText(13),
                )
            }
        }
    }
    // Unit shows the support sheet and null hides it. Closing the sheet sets help back to false.
    IosPresentation(if (help.value) Unit else null) { AccountSupportSheet { help.value = false } }
}

@Composable
private fun AccountField(value: MutableState<String>, label: String, tag: String, type: KeyboardType, busy: Boolean) {
    // Bound directly to the MutableState, so the caller reads the latest text without a callback.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        enabled = !busy,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

@Composable
private fun AccountFormMessage(form: AccountFormState) {
    // Nothing is drawn when the form has no message.
    form.message?.let { Text(it, Modifier.testTag("account-message"), IosPalette.text, style = iosText(13)) }
}

/** Sends the login or the registration with what the fields hold now; ignored while busy. */
internal fun accountSheetLogin(
    model: AccountViewModel,
    form: State<AccountFormState>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    registering: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    registerConfirm: MutableState<String>,
) {
    // Ignores taps while a request is in flight, so a second tap sends no second request.
    if (form.value.busy) return
    accountSheetClearInputFocus(focus, keyboard)
    // Registration also sends the confirmation field; login sends only the phone and password.
    if (registering.value) model.register(phone.value, password.value, registerConfirm.value)
    else model.login(phone.value, password.value)
}

/** Back to the plain form: no password kept, no mode, no message. */
internal fun accountSheetResetForm(
    model: AccountViewModel,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    changing: MutableState<Boolean>,
    registering: MutableState<Boolean>,
    password: MutableState<String>,
    current: MutableState<String>,
    next: MutableState<String>,
    confirm: MutableState<String>,
    registerConfirm: MutableState<String>,
) {
    // The phone field is left as is, so the number stays typed. All password fields and both modes
    // are cleared.
    accountSheetClearInputFocus(focus, keyboard)
    changing.value = false
    registering.value = false
    password.value = ""
    current.value = ""
    next.value = ""
    confirm.value = ""
    registerConfirm.value = ""
    // Also clears the model's message, so an old error does not carry into the next mode.
    model.clearError()
}

/**
 * keyboard may be null when no controller is available; focus is cleared either way.
 */
internal fun accountSheetClearInputFocus(focus: FocusManager, keyboard: SoftwareKeyboardController?) {
    focus.clearFocus()
    keyboard?.hide()
}
