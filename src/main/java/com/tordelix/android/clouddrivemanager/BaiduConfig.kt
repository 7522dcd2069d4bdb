/*
 * Holds the Baidu OAuth client settings, fixes the drive kind to Baidu, and keeps the values out
 * of its string form.
 */
package com.tordelix.android.clouddrivemanager

class BaiduConfig(
    override val clientId: String,
    override val clientSecret: String,
    override val redirectUri: String,
) : CloudOAuthConfig {
    override val driveType = CloudDriveKind.BAIDU

    override val configured: Boolean get() = super.configured

    override fun toString() = "BaiduConfig(redacted)"

    companion object {
        fun local() = BaiduConfig(
            "",
            "",
            "",
        )
    }
}
