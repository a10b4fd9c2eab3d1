/*
 * Passes one purchase and its consumable flag unchanged to the manager listener's purchase-success
 * callback.
 */
package com.pelnenex

import com.android.billingclient.api.Purchase

internal class HandlePurchasesSuccessAction(
    private val manager: BillingManagerKtx,
    private val purchase: Purchase,
    private val isConsumable: Boolean,
) {
    suspend operator fun invoke() {
        manager.listener.onPurchaseSuccess(purchase, isConsumable)
    }
}
