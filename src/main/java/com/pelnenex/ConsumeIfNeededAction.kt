/*
 * Tells the manager's listener that a purchase token and product id were consumed, without
 * contacting the billing client.
 */
package com.pelnenex

import com.android.billingclient.api.Purchase

internal class ConsumeIfNeededAction(
    private val manager: BillingManagerKtx,
    private val purchase: Purchase,
    private val productId: String
) {
    suspend operator fun invoke() {
        manager.listener.onConsumeSuccess(purchase.purchaseToken, productId)
    }
}
