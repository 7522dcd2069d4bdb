/*
 * Builds a Jetpack Compose onboarding screen that asks the user to bind a cloud drive or skip for
 * now. CloudOnboarding lays out a scrolling column with a header row, brand image and two
 * headings, then hands the provider list to CloudProviderButtons. Each provider row reports its
 * CloudDriveKind integer through onBind, and the header's skip text calls onSkip. The screen keeps
 * no state of its own beyond its scroll position. cloudDriveIcon maps a kind to a drawable for
 * rows whose kind is not reported as network.
 */
package com.tordelix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordelix.android.R
import com.tordelix.android.clouddrivemanager.CloudDriveKind

/**
 * Stateless: the caller decides what skipping or binding does, so the same screen can be shown
 * again without reset logic.
 */
@Composable
fun CloudOnboarding(
    onSkip: () -> Unit,
    onBind: (Int) -> Unit
) {
    // Modifier order matters here: background comes before statusBarsPadding so the colour also
    // fills behind the status bar, and the paddings come after verticalScroll so they apply to the
    // scrolled content and move with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IosPalette.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "TORDELIX", color = IosPalette.text, style = iosText(12, FontWeight.Bold))
            // The weighted spacer takes all free width, which pins the skip text to the right edge
            // of the header row.
            Spacer(Modifier.weight(1f))
            Text(
                text = tr("稍后绑定"),
                modifier = Modifier.iosClick(onSkip),
                style = iosText(17),
                color = IosPalette.placeholder
            )
        }
        Image(
            painter = painterResource(id = R.drawable.brand_icon),
            contentDescription = "MMReader",
            modifier = Modifier
                .padding(top = 28.dp, bottom = 18.dp)
                .size(76.dp)
                .clip(RoundedCornerShape(18.dp))
                .border(1.dp, IosPalette.line, RoundedCornerShape(18.dp))
        )
        Text(text = tr("连接你的网盘"), color = IosPalette.text, style = iosText(28, FontWeight.Bold))
        Text(
            text = tr("绑定后即可导入网盘中的漫画"),
            modifier = Modifier.padding(top = 10.dp, bottom = 28.dp),
            style = iosText(17),
            color = IosPalette.placeholder
        )

        // The parent's onBind is passed straight through, so the chosen kind reaches the caller
        // unchanged.
        CloudProviderButtons(onBind = onBind)
    }
}

@Composable
fun CloudProviderButtons(onBind: (Int) -> Unit) {
    // The list order sets the order of the rows on screen, top to bottom.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Drive kinds: 1 Baidu, 5 123 netdisk, 2 WebDAV, 4 LAN share
        listOf(
            CloudDriveKind.BAIDU,
            CloudDriveKind.PAN123,
            CloudDriveKind.WEBDAV,
            CloudDriveKind.SMB
        ).forEach { type ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 68.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(IosPalette.secondary)
                    .border(1.dp, IosPalette.line, RoundedCornerShape(8.dp))
                    .iosClick { onBind(type) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Kinds that CloudDriveKind.network reports as network get a vector icon centred
                // in a 40dp box, which matches the 40dp size given to the drawable icon below, so
                // the text column starts at the same x in every row.
                if (CloudDriveKind.network(type)) {
                    Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = if (type == CloudDriveKind.SMB) Icons.Outlined.Lan else Icons.Outlined.Language,
                            contentDescription = null,
                            modifier = Modifier.size(if (type == CloudDriveKind.SMB) 22.dp else 24.dp),
                            tint = IosPalette.text
                        )
                    }
                } else {
                    IosIcon(
                        cloudDriveIcon(type),
                        null,
                        size = 40.dp
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // WEBDAV always shows a fixed label, and every other kind uses
                    // CloudDriveKind.name; both go through tr.
                    Text(text = tr(if (type == CloudDriveKind.WEBDAV) "WebDAV" else CloudDriveKind.name(type)), color = IosPalette.text, style = iosText(16, FontWeight.SemiBold))
                    Text(
                        text = tr(
                            when (type) {
                                // SMB and WEBDAV each get their own subtitle, and any other kind,
                                // such as BAIDU or PAN123, falls to the else text.
                                CloudDriveKind.SMB -> "连接局域网共享"
                                CloudDriveKind.WEBDAV -> "输入服务器地址"
                                else -> "授权登录"
                            }
                        ),
                        style = iosText(12),
                        color = IosPalette.placeholder
                    )
                }
                // The chevron is plain text with no handler of its own; a tap anywhere on the row
                // reaches the row's iosClick.
                Text(text = "›", style = iosText(24), color = IosPalette.placeholder)
            }
        }
    }
}

/**
 * Only BAIDU and PAN123 have dedicated drawables; any other value, including an unknown integer,
 * returns the generic cloud drawable, so no kind leaves a row without an icon.
 */
fun cloudDriveIcon(type: Int) = when (type) {
    CloudDriveKind.BAIDU -> R.drawable.ios_baidu_netdisk
    CloudDriveKind.PAN123 -> R.drawable.ios_123_netdisk
    else -> R.drawable.ios_cloud
}
