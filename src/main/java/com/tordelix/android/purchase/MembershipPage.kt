/*
 * Names the sections of the membership screen: overview, redeem and purchase.
 */
package com.tordelix.android.purchase

enum class MembershipPage { OVERVIEW, REDEEM, PURCHASE }
