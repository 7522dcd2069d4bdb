/*
 * Turns the given coordinator's showMembership into a callback that takes no arguments.
 */
package com.tordelix.android.ui.library

import com.tordelix.android.purchase.AccessCoordinator

internal fun ShowMembershipAction(receiver:AccessCoordinator):()->Unit=receiver::showMembership
