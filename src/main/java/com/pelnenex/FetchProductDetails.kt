/*
 * Queries one-time and subscription product details concurrently in the caller's scope and stores
 * each result in its matching cache, keyed by product ID. The function returns only after both
 * queries have finished.
 */
package com.pelnenex

import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fetches INAPP + SUBS ProductDetails in parallel.
 *
 * Execution:
 * - Two async queries run concurrently; a null params object yields an empty list.
 * - Results are inserted into [BillingManagerKtx.inappDetailCache] / [BillingManagerKtx.subsDetailCache].
 */
internal suspend fun CoroutineScope.fetchProductDetails(
    billingManager: BillingManagerKtx,
    inappParams: QueryProductDetailsParams?,
    subsParams: QueryProductDetailsParams?
) {
    val inappDeferred = async {
        inappParams?.let { billingManager.safeQuery(it).productDetailsList } ?: emptyList()
    }

    val subsDeferred = async {
        subsParams?.let { billingManager.safeQuery(it).productDetailsList } ?: emptyList()
    }

    // Awaiting in sequence loses no parallelism because both queries are already running; an
    // existing entry with the same productId is replaced.
    inappDeferred.await().forEach { billingManager.inappDetailCache[it.productId] = it }
    subsDeferred.await().forEach { billingManager.subsDetailCache[it.productId] = it }
}
