/*
 * Tracks one OAuth authorization attempt. create makes a random state, gets the provider's
 * authorization URL, and records the redirect URI and start time. When the callback arrives,
 * consume checks it against that redirect, a ten-minute window and the state, then returns the
 * single authorization code. Once a callback passes the state check, the attempt is spent, even if
 * the callback reports an error.
 */
package com.tordelix.android.clouddrivemanager

import android.net.Uri
import android.os.SystemClock
import java.security.SecureRandom
import java.util.Base64

class CloudAuthorization(
    val url: Uri,
    private val redirect: Uri,
    private val state: String,
    private val startedAt: Long,
    val expectedDriveId: String? = null,
    val driveType: Int = CloudDriveKind.PAN123,
) {
    private var consumed = false

    override fun toString() = "CloudAuthorization(redacted)"

    /**
     * Scheme and host are compared ignoring case, and the port exactly. An empty path counts as
     * "/", and any user info rejects the URI. The query is not compared here.
     */
    fun matches(uri: Uri): Boolean =
        uri.scheme.equals(redirect.scheme, ignoreCase = true) &&
            uri.host.equals(redirect.host, ignoreCase = true) &&
            uri.port == redirect.port &&
            (uri.encodedPath.orEmpty().ifEmpty { "/" } == redirect.encodedPath.orEmpty().ifEmpty { "/" }) &&
            uri.userInfo == null

    @Synchronized
    fun consume(uri: Uri, now: Long = SystemClock.elapsedRealtime()): String {
        // now and startedAt both come from elapsedRealtime. A time before the start or more than
        // 600,000 ms after it fails, as does any fragment.
        if (consumed || now < startedAt || now - startedAt > 600_000 || !matches(uri) || uri.fragment != null) {
            throw CloudError("CALLBACK", "授权已失效，请重新授权")
        }
        // The state must appear exactly once and equal the stored value, so a missing or repeated
        // state fails.
        if (uri.getQueryParameters("state") != listOf(state)) {
            throw CloudError("CALLBACK", "授权校验失败，请重新授权")
        }
        // The attempt is marked spent before the error check, so a denied callback cannot be used
        // again.
        consumed = true
        if (uri.getQueryParameter("error") != null) {
            throw CloudError("DENIED", "授权未完成，请重新授权")
        }
        // Exactly one non-blank code of at most 4,096 characters is accepted.
        return uri.getQueryParameters("code")
            .singleOrNull()
            ?.takeIf { it.isNotBlank() && it.length <= 4_096 }
            ?: throw CloudError("CALLBACK", "授权回调无效，请重新授权")
    }

    companion object {
        fun create(
            provider: CloudDriveProvider,
            config: CloudOAuthConfig,
            expectedDriveId: String? = null,
        ): CloudAuthorization {
            if (!provider.configured) {
                throw CloudError(
                    "CONFIG",
                    "${CloudDriveKind.name(config.driveType)}授权暂不可用，请稍后重试",
                )
            }
            // 32 random bytes encode to a 43-character URL-safe string without padding.
            val state = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
            return CloudAuthorization(
                provider.authorizationUrl(state),
                Uri.parse(config.redirectUri),
                state,
                SystemClock.elapsedRealtime(),
                expectedDriveId,
                config.driveType,
            )
        }
    }
}
