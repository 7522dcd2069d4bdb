/*
 * Holds one access wall's state; by default it is idle, has no message, opens on the overview page
 * and selects product "lifetime".
 */
package com.tordelix.android.purchase

data class AccessWall(
    val id: Long,
    val screen: AccessScreen,
    val reason: AccessReason,
    val busy: Boolean = false,
    val message: String? = null,
    val page: MembershipPage = MembershipPage.OVERVIEW,
    val productId: String = "lifetime"
)
