/*
 * OAuth client settings for the PAN123 drive kind; local() builds one with empty credentials, and
 * toString hides all three values.
 */
package com.tordelix.android.clouddrivemanager

class Pan123Config(
    override val clientId: String,
    override val clientSecret: String,
    override val redirectUri: String
) : CloudOAuthConfig {
    override val driveType: Int = CloudDriveKind.PAN123

    companion object {
        fun local() = Pan123Config("", "", "")
    }

    override fun toString(): String = "Pan123Config(redacted)"
}
