/*
 * Stand-in for the Play Billing service (com.android.billingclient.api), which no registry reached
 * here serves. It is not the store: it connects, describes each product it is asked for, and
 * answers unpaid. Its purchases start empty; only a test, acting as the store, puts one there.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun build() = BillingClient(checkNotNull(listener) { "setListener is required" })
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        main.post { stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    fun endConnection() {}

    fun isFeatureSupported(feature: String) = result(BillingResponseCode.OK)

    /** The flow opens, and the user leaves it without paying. */
    fun launchBillingFlow(activity: android.app.Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null) }
        return result(BillingResponseCode.OK)
    }

    companion object {
        /** The store's purchases by product type. */
        val purchases = mutableMapOf<String, MutableList<Purchase>>()

        fun newBuilder(context: Context) = Builder()

        internal fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

class ProductDetailsResult(val productDetailsList: List<ProductDetails>)
class PurchasesResult(val purchasesList: List<Purchase>)
class ConsumeResult(val billingResult: BillingResult)

/** One ProductDetails for each product asked for; a subscription has one offer that renews without end. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(params.productList.map {
        val offers = if (it.productType == BillingClient.ProductType.SUBS) listOf(
            ProductDetails.SubscriptionOfferDetails(
                "${it.productId}-offer",
                ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(ProductDetails.RecurrenceMode.INFINITE_RECURRING)))
            )
        ) else null
        ProductDetails(it.productId, it.productType, offers)
    })

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(BillingClient.purchases[params.productType].orEmpty().toList())

/** A consumed purchase leaves the store's purchases. */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    BillingClient.purchases.values.forEach { list -> list.removeAll { it.purchaseToken == params.purchaseToken } }
    return ConsumeResult(BillingClient.result(BillingClient.BillingResponseCode.OK))
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingClient.result(BillingClient.BillingResponseCode.OK)
