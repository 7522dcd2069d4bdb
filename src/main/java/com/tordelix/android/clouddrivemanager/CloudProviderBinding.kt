/*
 * Groups one provider with its OAuth config and token store.
 */
package com.tordelix.android.clouddrivemanager

data class CloudProviderBinding(
    val provider: CloudDriveProvider,
    val config: CloudOAuthConfig,
    val tokens: CloudTokenStore
)
