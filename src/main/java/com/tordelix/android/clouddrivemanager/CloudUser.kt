/*
 * Account id and nickname returned by a provider's user lookup.
 */
package com.tordelix.android.clouddrivemanager

data class CloudUser(val id: String, val nickname: String)
