/*
 * Joins restored one-time and subscription purchases, one-time first, into one list and passes it
 * to the listener.
 */
package com.pelnenex

import com.android.billingclient.api.Purchase

/**
 * Notifies listeners that previous purchases were restored (INAPP + SUBS).
 */
internal fun notifyPurchasesRestored(
    billingManager: BillingManagerKtx,
    inapp: List<Purchase>,
    subs: List<Purchase>
) {
    billingManager.listener.onPurchasesRestored(inapp + subs)
}
