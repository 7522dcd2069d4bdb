/*
 * Fetches the catalog and then recovers; recovery is skipped if the fetch throws.
 */
package com.tordelix.android.purchase

internal suspend fun PaymentCoordinator.loadCatalog() {
    fetchCatalog()
    recover()
}
