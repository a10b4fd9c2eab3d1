/*
 * A suspend wrapper that passes straight through to the billing manager's product-detail refresh.
 */
package com.pelnenex

/**
 * Refreshes product details once billing setup has finished.
 */
internal suspend fun refreshProductDetailsAfterSetup(billingManager: BillingManagerKtx) {
    billingManager.refreshProductDetails()
}
