/*
 * Holds a list of files plus an optional cursor for fetching more.
 */
package com.tordelix.android.clouddrivemanager

data class CloudDirectory(val files: List<CloudFile>, val nextCursor: String?)
