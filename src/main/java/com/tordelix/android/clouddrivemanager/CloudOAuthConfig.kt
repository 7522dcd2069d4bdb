/*
 * OAuth client settings tied to one drive type.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri

interface CloudOAuthConfig {
    val clientId: String
    val clientSecret: String
    val redirectUri: String
    val driveType: Int
    /**
     * Needs a non-blank id and secret plus an https redirect with a host and no user info, query
     * or fragment; a parse failure counts as false.
     */
    val configured: Boolean
        get() = clientId.isNotBlank() && clientSecret.isNotBlank() && runCatching {
            val redirect = Uri.parse(redirectUri)
            redirect.scheme == "https" && !redirect.host.isNullOrBlank() &&
                redirect.userInfo == null && redirect.query == null && redirect.fragment == null
        }.getOrDefault(false)
}
