/*
 * Maps a thrown error to a coarse FailureCode for telemetry by testing its type in turn, and maps
 * AccountError and CloudError by their string code or kind; anything unmatched becomes UNKNOWN.
 * TelemetryDispatcher uses the result to decide which failures to report and how to label them.
 */
package com.tordelix.android.telemetry

import com.tordelix.android.account.AccountError
import com.tordelix.android.clouddrivemanager.CloudError
import com.tordelix.core.ComicImportException
import com.tordelix.core.PasswordRequiredException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

internal object Failures {
    /**
     * Branches are tried top to bottom, so their order matters. The socket and host exceptions are
     * IOException subclasses and must come before the IOException branch, or a timeout would be
     * labelled IO instead of NETWORK. Unrecognised account codes or cloud kinds become UNKNOWN and
     * never reach the generic type branches below.
     */
    fun code(error: Throwable): FailureCode = when (error) {
        is CancellationException -> FailureCode.CANCELLED
        is AccountError -> when (error.code) {
            "INVALID_CREDENTIALS" -> FailureCode.AUTH
            "MEMBERSHIP_REQUIRED" -> FailureCode.MEMBERSHIP_REQUIRED
            "CODE_REVOKED" -> FailureCode.CODE_REVOKED
            "CODE_UNAVAILABLE" -> FailureCode.CODE_UNAVAILABLE
            "SESSION_EXPIRED" -> FailureCode.SESSION_EXPIRED
            "ACCOUNT_DISABLED" -> FailureCode.AUTH
            "CODE_USED" -> FailureCode.CODE_USED
            "ALREADY_LIFETIME", "ALREADY_MEMBER" -> FailureCode.ALREADY_MEMBER
            "RATE_LIMITED" -> FailureCode.RATE_LIMITED
            "ACCOUNT_CHANGED" -> FailureCode.ACCOUNT_CHANGED
            "NETWORK", "NETWORK_ERROR" -> FailureCode.NETWORK
            "STORAGE" -> FailureCode.STORAGE
            else -> FailureCode.UNKNOWN
        }
        is CloudError -> when (error.kind) {
            "AUTH" -> FailureCode.AUTH
            "NETWORK", "HTTP", "TIMEOUT" -> FailureCode.NETWORK
            "NEST", "SOURCE", "REMOVED" -> FailureCode.SOURCE
            "FORMAT", "IMPORT" -> FailureCode.FORMAT
            "STORAGE", "CLEANUP" -> FailureCode.STORAGE
            else -> FailureCode.UNKNOWN
        }
        is SecurityException -> FailureCode.PERMISSION
        is SocketException, is SocketTimeoutException, is UnknownHostException -> FailureCode.NETWORK
        is IOException -> FailureCode.IO
        is IllegalArgumentException -> FailureCode.INVALID_INPUT
        is PasswordRequiredException -> FailureCode.PASSWORD
        is ComicImportException -> FailureCode.FORMAT
        else -> FailureCode.UNKNOWN
    }
}
