package com.tordelix.android.clouddrivemanager

/**
 * One HTTP reply: its status and its body as text.
 */
data class PanResponse(val status: Int, val body: String)

/**
 * Abstraction over 123pan requests; Pan123HttpTransport performs them over HTTP. A null body sends
 * a GET, a body is posted as a form.
 */
interface Pan123Transport {
    suspend fun request(path: String, token: String?, body: Map<String, String>?): PanResponse
}
