/*
 * Starts the subscription (SUBS) billing flow for one product from an activity, using the same
 * guard order as the one-time launch but adding an offer-token choice. The caller's offerToken,
 * possibly null, goes to chooseOfferToken along with the cached details, and a null result aborts
 * the launch. Guards before beginPurchaseFlow exit without ending a flow. Every later failure,
 * including thrown exceptions, calls endPurchaseFlow, and an OK launch leaves the flow open.
 */
package com.pelnenex

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams

internal class LaunchSubscriptionPurchaseAction(
    private val manager: BillingManagerKtx,
    private val activity: Activity,
    private val productId: String,
    private val offerToken: String?
) {
    // Posts a listener callback to the main thread, swallowing anything it throws.
    private inline fun safeUi(crossinline block: () -> Unit) {
        manager.main.post {
            try {
                block()
            } catch (e: Throwable) {
            }
        }
    }

    suspend operator fun invoke() {
        // Because runCatching is inline, each return exits invoke outright without passing through
        // onFailure.
        runCatching {
            if (!manager.ready.get()) {
                safeUi {
                    manager.listener.onBillingError(-1, "BillingClient not ready; try again")
                }
                return
            }

            if (!manager.isUsableForBilling(activity)) {
                safeUi {
                    manager.listener.onBillingError(-1, "Activity not in valid state for billing")
                }
                return
            }

            if (!manager.canLaunchNow()) return

            // A false result exits without a listener callback; past this point each failure exit
            // calls endPurchaseFlow.
            if (!manager.beginPurchaseFlow()) return

            val details = manager.subsDetailCache.get(productId)
            if (details == null) {
                safeUi {
                    manager.listener.onBillingError(-1, "SUBS ProductDetails not loaded for $productId")
                }
                manager.endPurchaseFlow()
                return
            }

            if (details.productType != BillingClient.ProductType.SUBS) {
                safeUi {
                    manager.listener.onBillingError(-1, "Product $productId is not SUBS")
                }
                manager.endPurchaseFlow()
                return
            }

            // A null choice leaves no offer token to pass to setOfferToken below, so the launch
            // aborts with an error and closes the flow.
            val chosenOfferToken = manager.chooseOfferToken(details, offerToken)
            if (chosenOfferToken == null) {
                safeUi {
                    manager.listener.onBillingError(-1, "No valid offerToken for $productId")
                }
                manager.endPurchaseFlow()
                return
            }

            val pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(chosenOfferToken)
                .build()

            val flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(pdp))
                .build()

            // Only a non-OK response code closes the flow here.
            val res = manager.billingClient.launchBillingFlow(activity, flow)
            if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                manager.error(res, "launchBillingFlow(SUBS) failed for $productId")
                manager.endPurchaseFlow()
            }
        }.onFailure {
            // Any exception is reported with code -1 and its message, then the flow is closed.
            manager.error(manager.err(-1, it.message), "launchSubscriptionPurchase exception")
            manager.endPurchaseFlow()
        }
    }
}
