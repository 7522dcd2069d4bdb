/*
 * Exception that carries a kind string next to its message.
 */
package com.tordelix.android.clouddrivemanager

class CloudError(val kind: String, message: String) : Exception(message)
