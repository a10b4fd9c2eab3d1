/*
 * Hands the listener both product-detail caches, the unfetched IDs and the owned IDs, then reports
 * error code -1 when neither cache has entries.
 */
package com.pelnenex

import com.android.billingclient.api.UnfetchedProduct

/**
 * Safe UI delivery for product details.
 *
 * Any exception thrown by the listener is swallowed.
 */
class RefreshProductDetailsSafeUiTask(
    private val billingManager: BillingManagerKtx,
    private val unfetched: List<UnfetchedProduct>,
    private val ownedIds: Set<String>
) : Runnable {
    override fun run() {
        // Both calls share one runCatching, so if onPricesUpdated throws, the empty-cache error is
        // never reported.
        runCatching {
            billingManager.listener.onPricesUpdated(
                billingManager.inappDetailCache.toMap(),
                billingManager.subsDetailCache.toMap(),
                unfetched,
                ownedIds
            )

            if (billingManager.inappDetailCache.isEmpty() && billingManager.subsDetailCache.isEmpty()) {
                billingManager.listener.onBillingError(
                    -1,
                    "No ProductDetails loaded. Check product IDs / Play Console config."
                )
            }
        }
    }
}
