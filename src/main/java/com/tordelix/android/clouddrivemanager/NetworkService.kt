/*
 * Describes a WebDAV, HTTPS WebDAV or SMB server target and turns a typed address plus form fields
 * into one. parse normalises the address into a URI, picks the type, port and path from it or from
 * the fields, then passes the result through checked. checked rejects bad hosts, ports,
 * credentials and paths and returns a normalised copy. url and absolute then build request URLs
 * from that copy, and identity hashes the target fields.
 */
package com.tordelix.android.clouddrivemanager

import java.net.URI
import java.security.MessageDigest

data class NetworkService(
    val type: Int = CloudDriveKind.WEBDAV,
    val host: String = "",
    val port: Int = defaultPort(type),
    val path: String = "/",
    val username: String = "",
    val password: String = "",
    val certificatePin: String? = null,
) {
    @Throws(CloudError::class)
    fun checked(): NetworkService {
        // Because the lambda throws CloudError, a failed check surfaces as CloudError rather than
        // as require's IllegalArgumentException.
        require(CloudDriveKind.network(type) && host.isNotBlank() &&
            host.none { it.isWhitespace() || it in "/\\?#@" } &&
            port in 1..65535 && username.none { it == '\r' || it == '\n' } &&
            password.none { it == '\r' || it == '\n' }) {
            throw CloudError("ADDRESS", "请输入有效的服务地址和端口")
        }
        // Brackets are stripped from an IPv6 host because the multi-argument URI constructor in
        // url adds them back when the host contains a colon.
        return copy(
            host = host.removePrefix("[").removeSuffix("]"),
            path = cleanPath(path),
        )
    }

    /**
     * Replaces the generated data class text so that the password and other fields are not
     * printed.
     */
    override fun toString(): String = "NetworkService(redacted)"

    @Throws(CloudError::class)
    fun absolute(relative: String): String =
        cleanPath(path.trimEnd('/') + "/" + cleanPath(relative).trimStart('/'))

    fun url(relative: String = "/", directory: Boolean = false): String {
        var full = absolute(relative)
        if (directory && !full.endsWith('/')) full += '/'
        // The multi-argument URI constructor quotes characters that are illegal in a path, and
        // toASCIIString also escapes non-ASCII characters.
        return URI(scheme, null, host, port, full, null, null).toASCIIString()
    }

    val scheme: String get() = when (type) {
        CloudDriveKind.WEBDAV -> "http"
        CloudDriveKind.WEBDAV_HTTPS -> "https"
        else -> "smb"
    }

    // SHA-256 over the fields that identify the connection target.
    val identity: String
        get(): String {
            // The password and certificatePin are not hashed, so changing either keeps the same
            // identity. Lowercasing the host makes hosts that differ only in case match.
            return MessageDigest.getInstance("SHA-256")
                .digest("$type|${host.lowercase()}|$port|$path|$username".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

    companion object {
        fun defaultPort(type: Int): Int = when (type) {
            CloudDriveKind.WEBDAV -> 80
            CloudDriveKind.WEBDAV_HTTPS -> 443
            else -> 445
        }

        @Throws(CloudError::class)
        fun cleanPath(value: String): String {
            // Empty segments are dropped, so " /a//b/ " becomes "/a/b" and an empty value becomes
            // "/".
            val parts = value.trim().split('/').filter(String::isNotEmpty)
            require(parts.none { it == "." || it == ".." || it.any { char -> char == '\\' || char.code < 0x20 } }) {
                throw CloudError("PATH", "请输入有效的文件路径")
            }
            return "/" + parts.joinToString("/")
        }

        @Throws(CloudError::class)
        fun parse(
            address: String,
            type: Int,
            port: String,
            path: String,
            username: String,
            password: String,
        ): NetworkService {
            var input = address.trim()
            if (!input.contains("://") && !input.startsWith("[")) {
                // A bare IPv6 literal is wrapped in brackets so that URI can parse it.
                val segments = input.count { it == ':' }
                // "fe80::1" has two colons and becomes "[fe80::1]". "nas:445" has one colon and is
                // left as host plus port.
                if (segments >= 2 && '/' !in input) input = "[$input]"
            }
            val hasScheme = "://" in input
            val source = if (hasScheme) {
                // Maps dav, webdav, davs, webdavs and cifs schemes in any case to http, https and
                // smb.
                input.replaceFirst(Regex("^(web)?dav://", RegexOption.IGNORE_CASE), "http://")
                    .replaceFirst(Regex("^(web)?davs://", RegexOption.IGNORE_CASE), "https://")
                    .replaceFirst(Regex("^cifs://", RegexOption.IGNORE_CASE), "smb://")
            } else {
                val scheme = when (type) {
                    CloudDriveKind.WEBDAV -> "http"
                    CloudDriveKind.WEBDAV_HTTPS -> "https"
                    else -> "smb"
                }
                "$scheme://$input"
            }
            try {
                val uri = URI(source)
                require(uri.rawUserInfo == null && uri.rawQuery == null &&
                    uri.rawFragment == null)
                // A scheme written in the address overrides the type argument, and any other
                // scheme is rejected.
                val selectedType = if (hasScheme) when (uri.scheme.lowercase()) {
                    "smb" -> CloudDriveKind.SMB
                    "http" -> CloudDriveKind.WEBDAV
                    "https" -> CloudDriveKind.WEBDAV_HTTPS
                    else -> throw IllegalArgumentException()
                } else type
                val selected = NetworkService(
                    type = selectedType,
                    host = requireNotNull(uri.host),
                    port = when {
                        // The port in the address wins, then the port field, then the type's
                        // default. A non-numeric field fails in toInt and is reported as an
                        // ADDRESS error.
                        uri.port != -1 -> uri.port
                        port.isNotBlank() -> port.toInt()
                        else -> defaultPort(selectedType)
                    },
                    path = uri.path?.takeIf(String::isNotBlank)?.takeIf { it != "/" } ?: path,
                    username = username,
                    password = password,
                )
                return selected.checked()
            } catch (error: CloudError) {
                // CloudError is rethrown unchanged so a PATH error from checked keeps its code.
                // URI, number and require failures all become ADDRESS.
                throw error
            } catch (_: Exception) {
                throw CloudError("ADDRESS", "请输入有效的服务地址和端口")
            }
        }
    }
}
