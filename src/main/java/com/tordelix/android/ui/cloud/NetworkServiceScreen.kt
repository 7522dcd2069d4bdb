/*
 * Compose screen for adding or editing a network service connection, driven entirely by the
 * immutable NetworkServiceForm passed in. Every edit builds a copy of the form and hands it to
 * onChange, so the caller owns the state and also supplies the connecting flag and any error. A
 * null driveId means a new service is being added: local discovery runs, found services appear in
 * a horizontal strip, and the protocol can be picked from a dialog. The bottom button calls
 * onConnect only when an address is present and no connection is already in progress.
 */
package com.tordelix.android.ui.cloud

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.tordelix.android.clouddrivemanager.NetworkServiceDiscovery
import com.tordelix.android.ui.IosMotion
import com.tordelix.android.ui.IosPalette
import com.tordelix.android.ui.ToastKind
import com.tordelix.android.ui.ToastManager
import com.tordelix.android.ui.iosClick
import com.tordelix.android.ui.iosText
import com.tordelix.android.ui.tr

@Composable
fun NetworkServiceScreen(
    form: NetworkServiceForm,
    onChange: (NetworkServiceForm) -> Unit,
    onConnect: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so one discovery object lives for as long as this screen stays in
    // composition, built with the context seen on first composition.
    val discovery = remember { NetworkServiceDiscovery(context) }
    val services by discovery.services.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    val showPassword = remember { mutableStateOf(false) }
    var showProtocolDialog by remember { mutableStateOf(false) }

    // Keyed by the error value, so a toast appears each time the error changes to a new non-null
    // value. Field edits reset error to null, so the same error can show again after the user
    // edits and retries.
    LaunchedEffect(form.error) { form.error?.let { ToastManager.show(it, ToastKind.ERROR) } }
    // Services are only discovered while a new service is being added.
    DisposableEffect(form.driveId) {
        // The effect's result is built by ScannerDisposable from this same discovery object, so it
        // is what Compose runs when driveId changes or the screen leaves composition. It is
        // returned even when start was skipped for an existing service.
        if (form.driveId == null) discovery.start()
        ScannerDisposable(discovery)
    }
    // System back does not dismiss this form.
    BackHandler(enabled = false, onBack = onBack)

    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .background(IosPalette.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .testTag("network-service-form"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Toolbar: back button, title and progress indicator.
            Row(
                Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                    contentDescription = tr("返回"),
                    Modifier
                        .size(44.dp)
                        .testTag("network-form-back")
                        .iosClick(onBack)
                        .padding(8.dp),
                    tint = IosPalette.text,
                )
                Text(
                    tr(if (form.driveId == null) "添加云服务" else "编辑"),
                    Modifier.weight(1f),
                    color = IosPalette.text,
                    style = iosText(16, FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                )
                // A fixed 44dp slot mirrors the 44dp back icon, so the weighted title stays
                // centred whether or not the spinner is showing.
                Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    if (form.connecting) CircularProgressIndicator(
                        Modifier.size(24.dp),
                        color = IosPalette.text,
                        strokeWidth = 2.dp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            // Discovered services are only offered when adding a new service.
            AnimatedVisibility(
                visible = services.isNotEmpty() && form.driveId == null,
                enter = expandVertically(IosMotion.sheet<IntSize>()) + fadeIn(IosMotion.ease()),
                exit = shrinkVertically(IosMotion.ease()) + fadeOut(IosMotion.ease()),
            ) {
                LazyRow(
                    Modifier.fillMaxWidth().padding(bottom = 24.dp).height(58.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by service id so each row keeps its identity when the list
                    // updates. LazyRow throws if two services share an id.
                    items(services, key = { it.id }) { service ->
                        DiscoveredServiceItem(service, onChange, form)
                    }
                }
            }

            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                FormCard {
                    // Editing the name also clears error, so a stale error no longer drives the
                    // toast effect.
                    ServiceRow("名称") { ServiceField(form.name, "输入名称", "输入名称", true) { onChange(form.copy(name = it, error = null)) } }
                    ServiceDivider()
                    ServiceRow("协议") {
                        // The second argument is true only while adding, and the click just raises
                        // the local flag that shows the dialog below.
                        ProtocolField(form.type, form.driveId == null) { showProtocolDialog = true }
                        // Dialog opens in its own window, so placing it inside this row does not
                        // affect the row's layout.
                        if (showProtocolDialog) {
                            Dialog(onDismissRequest = { showProtocolDialog = false }) {
                                Column(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(IosPalette.secondary).border(1.dp, IosPalette.line, RoundedCornerShape(8.dp))
                                        .testTag("network-protocol-dialog"),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    NetworkServiceType.entries.forEachIndexed { index, type ->
                                        Row(
                                            Modifier.fillMaxWidth().height(52.dp).iosClick {
                                                // Port and path follow the new protocol's defaults
                                                // only if they are blank or still equal the old
                                                // protocol's defaults. For example, if the old
                                                // default port were 21 and the field still holds 21,
                                                // choosing a protocol whose default is 22 changes it
                                                // to 22, but a typed 2121 is kept.
                                                val defaults = type.defaults
                                                val old = NetworkServiceType.of(form.type).defaults
                                                onChange(form.copy(
                                                    type = type.rawValue,
                                                    port = if (form.port.isBlank() || form.port == old.port) defaults.port else form.port,
                                                    path = if (form.path.isBlank() || form.path == old.path) defaults.path else form.path,
                                                    error = null,
                                                ))
                                                // Closed after onChange, so the choice is already
                                                // sent to the caller when the dialog leaves.
                                                showProtocolDialog = false
                                            }.padding(horizontal = 16.dp).testTag("network-protocol-${type.rawValue}"),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(type.displayName, color = IosPalette.text, style = iosText(17))
                                            // The check mark compares raw values, so it marks the
                                            // entry whose rawValue equals form.type.
                                            if (form.type == type.rawValue) Icon(Icons.Outlined.Check, contentDescription = tr("已选择"), Modifier.size(20.dp), tint = IosPalette.text)
                                        }
                                        // Dividers go only between rows; with three entries they
                                        // follow index 0 and 1, and none comes after the last.
                                        if (index < NetworkServiceType.entries.lastIndex) ServiceDivider()
                                    }
                                }
                            }
                        }
                    }
                    ServiceDivider()
                    ServiceRow("地址") { AddressField(form, onChange) }
                    ServiceDivider()
                    ServiceRow("用户名") { UsernameField(form, onChange) }
                    ServiceDivider()
                    ServiceRow("密码") { PasswordField(form, onChange, showPassword) }
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(tr("高级"), Modifier.padding(start = 2.dp), color = IosPalette.placeholder, style = iosText(12, FontWeight.SemiBold))
                    FormCard {
                        // The per-protocol text is only a placeholder; an empty port stays empty in
                        // the form.
                        ServiceRow("端口") { PortField(form, onChange) }
                        ServiceDivider()
                        ServiceRow("路径") { PathField(form, onChange) }
                    }
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .height(52.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(IosPalette.theme)
                    .border(2.dp, IosPalette.line, RoundedCornerShape(24.dp))
                    .testTag("network-connect")
                    .iosClick {
                        // Taps are ignored while the address is blank or a connection is running,
                        // which blocks double submits. The keyboard is hidden before onConnect so
                        // it is not covering the screen while connecting.
                        if (form.address.isNotBlank() && !form.connecting) { keyboard?.hide(); onConnect() }
                    },
                Alignment.Center,
            ) {
                Text(
                    tr(if (form.driveId == null) "添加" else "保存"),
                    color = if (form.address.isNotBlank() && !form.connecting) IosPalette.text else IosPalette.placeholder,
                    style = iosText(18, FontWeight.SemiBold),
                )
                // The spinner is aligned to the end of the button so it does not cover the centred
                // label.
                if (form.connecting) CircularProgressIndicator(Modifier.align(Alignment.CenterEnd).padding(end = 36.dp).size(24.dp), color = IosPalette.text, strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Clipping comes before background so the fill follows the rounded corners, and horizontal padding
 * comes after border so the rows are inset inside the outline.
 */
@Composable
private fun FormCard(content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(IosPalette.secondary)
            .border(1.dp, IosPalette.line, RoundedCornerShape(8.dp)).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content,
    )

@Composable
private fun ServiceRow(title: String, content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A fixed 80dp title column lines up fields across every row; the content gets the
        // remaining width.
        Text(tr(title), Modifier.width(80.dp), color = IosPalette.text, style = iosText(14))
        content()
    }

/**
 * A full-width 1dp line in the line colour, used between rows in both cards and in the protocol
 * dialog.
 */
@Composable
private fun ServiceDivider() = Box(Modifier.fillMaxWidth().height(1.dp).background(IosPalette.line))

/**
 * Declared on RowScope so the field can take weight(1f) and fill whatever width is left after the
 * row title. label is not translated and serves as both the test tag suffix and the accessibility
 * description, while placeholder goes through tr.
 */
@Composable
internal fun RowScope.ServiceField(
    value: String,
    placeholder: String,
    label: String,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    transformation: VisualTransformation = VisualTransformation.None,
    onValue: (String) -> Unit,
) {
    // Autocorrect and automatic capitals are turned off, so text reaches the form exactly as
    // typed.
    BasicTextField(
        value = value,
        onValueChange = { if (it.length <= 4096) onValue(it) },
        enabled = enabled,
        singleLine = true,
        textStyle = iosText(14).copy(color = IosPalette.text),
        cursorBrush = SolidColor(IosPalette.text),
        visualTransformation = transformation,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = keyboard),
        modifier = Modifier
            .weight(1f)
            .height(36.dp)
            .testTag("network-field-$label")
            .semantics { contentDescription = label },
        decorationBox = { inner ->
            Box(Modifier.fillMaxSize(), Alignment.CenterStart) {
                // The placeholder shows only while the value is empty. It is drawn before inner,
                // so the cursor and text appear on top of it in the same box.
                if (value.isEmpty()) Text(tr(placeholder), color = IosPalette.placeholder, maxLines = 1, style = iosText(14))
                inner()
            }
        },
    )
}
