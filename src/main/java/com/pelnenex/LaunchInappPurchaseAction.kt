/*
 * Starts the billing flow for one one-time (INAPP) product from an activity, after a chain of
 * guards that each exit early. The readiness and activity checks report through safeUi and exit
 * before any purchase flow is begun. canLaunchNow and beginPurchaseFlow exit silently. Once
 * beginPurchaseFlow has succeeded, each failure path, including thrown exceptions, calls
 * endPurchaseFlow. A launch that returns OK leaves the flow open when invoke returns.
 */
package com.pelnenex

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails

internal class LaunchInappPurchaseAction(
    private val manager: BillingManagerKtx,
    private val activity: Activity,
    private val productId: String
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
        // runCatching is inline, so each return below leaves invoke directly and skips onFailure;
        // only thrown exceptions reach it.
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

            // A false result exits with no listener callback; every failure exit below calls
            // endPurchaseFlow to match this begin.
            if (!manager.beginPurchaseFlow()) return

            val details: ProductDetails? = manager.inappDetailCache.get(productId)
            if (details == null) {
                safeUi {
                    manager.listener.onBillingError(-1, "INAPP ProductDetails not loaded for $productId")
                }
                manager.endPurchaseFlow()
                return
            }

            if (details.productType != BillingClient.ProductType.INAPP) {
                safeUi {
                    manager.listener.onBillingError(-1, "Product $productId is not INAPP")
                }
                manager.endPurchaseFlow()
                return
            }

            val pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build()

            val flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(pdp))
                .build()

            // A non-OK launch result is reported and closes the flow; on OK the flow stays open
            // after invoke returns.
            val res = manager.billingClient.launchBillingFlow(activity, flow)
            if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                manager.error(res, "launchBillingFlow(INAPP) failed for $productId")
                manager.endPurchaseFlow()
            }

        }.onFailure {
            // Wraps the exception message in a result with code -1 via err, reports it, and closes
            // the flow.
            manager.error(manager.err(-1, it.message), "launchInappPurchase exception")
            manager.endPurchaseFlow()
        }
    }
}
