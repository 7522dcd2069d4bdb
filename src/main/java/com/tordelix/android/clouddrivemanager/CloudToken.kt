/*
 * Access token with an optional refresh token and expiry; toString hides all of them.
 */
package com.tordelix.android.clouddrivemanager

class CloudToken(val access: String, val refresh: String?, val expiresAt: Long?) {
    override fun toString(): String = "CloudToken(redacted)"
}
