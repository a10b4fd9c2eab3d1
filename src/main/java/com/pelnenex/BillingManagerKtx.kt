/*
 * Wraps a Google Play Billing client: it connects, loads product details and owned purchases,
 * launches one-time and subscription purchase flows, and finishes each completed purchase by
 * consuming or acknowledging it. The ready flag gates the work, and only a successful setup in
 * start() sets it. That setup launches a price refresh and then a restore on externalScope, while
 * a failed setup or a disconnect schedules delayed reconnects, three at most until a setup
 * succeeds. Purchase results arrive through onPurchasesUpdated, which hands purchased items to
 * handlePurchases to dedupe by token, consume or acknowledge, then report on Main. Most listener
 * calls are posted to the main looper through main, error or safeUi.
 */
package com.pelnenex

import android.app.Activity
import android.content.Context
import com.dalrotix.lib.utils.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.UnfetchedProduct
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A wrapper around Google Play Billing.
 *
 * ✨ Highlights
 * - Fetches product details for `inapp` and `subs`.
 * - Launches purchase flow for one-time products (consumables and non-consumables).
 * - Launches subscription purchase flow with optional offer token.
 * - Restores/refreshes active purchases and entitlements.
 * - Consumes or acknowledges based on product type.
 * - Reconnect with exponential backoff.
 * - Structured concurrency via an injectable external scope; callbacks delivered on Main.
 * - Uses `supervisorScope` for the parallel product detail fetches.
 */
class BillingManagerKtx @JvmOverloads constructor(
    private val appContext: Context,
    private val config: Config,
    internal val listener: Listener,
    private val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) : PurchasesUpdatedListener {

    /** Listener surface for all async operations, callbacks are delivered on Main thread. */
    interface Listener {
        /**
         * Implementations are invoked by the manager and its helper actions; calls routed through
         * main, safeUi or error run on the main looper.
         */
        fun onBillingReady()
        fun onBillingError(code: Int, message: String)
        fun onErrorForUser(message: String)

        /** Product details for both INAPP and SUBS */
        fun onPricesUpdated(
            inappDetails: Map<String, ProductDetails>,
            subDetails: Map<String, ProductDetails>,
            unfetched: List<UnfetchedProduct> = emptyList(),
            ownedIds: Set<String> = emptySet()
        )

        /** Single purchase success (any type). */
        fun onPurchaseSuccess(purchase: Purchase, isConsumable: Boolean)

        /** All active purchases found (INAPP + SUBS). If empty, user has none. */
        fun onPurchasesRestored(activePurchases: List<Purchase>)

        /** Ack success (non-consumable or subs base). */
        fun onAcknowledgeSuccess(purchaseToken: String, productId: String)

        /** Consume success (consumable). */
        fun onConsumeSuccess(purchaseToken: String, productId: String)
    }

    /**
     * Only consumableInappIds decides consumption: any purchased product whose first ID is not in
     * that set, including subscriptions, is acknowledged instead. The two one-time sets are
     * unioned for queries, so an ID listed in both is queried once.
     */
    data class Config(
        /** Consumable one-time product IDs (e.g., coins, credits). */
        val consumableInappIds: Set<String> = emptySet(),
        /** Non-consumable one-time product IDs (e.g., remove_ads, unlock_pro). */
        val nonConsumableInappIds: Set<String> = emptySet(),
        /** Subscription product IDs (e.g., monthly, yearly). */
        val subIds: Set<String> = emptySet(),
        /** Enable deferred one-time purchases (PENDING state). */
        val enableOneTimePending: Boolean = true,
        /** Enable pending purchases for prepaid plans. */
        val enablePrepaidPlans: Boolean = false
    )

    /** Ready gate: all API calls should assume this has become true. */
    internal val ready = AtomicBoolean(false)
    /**
     * Handler on the main looper; error, safeUi, the ready notification and reconnect retries are
     * all posted here.
     */
    internal val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Counts reconnect attempts since the last successful setup; it sets the backoff delay and
     * stops retries once it reaches 3.
     */
    private var retryCount = 0

    /**
     * Time in milliseconds of the last launch allowed by canLaunchNow; starting at 0 means the
     * first check always passes.
     */
    private var lastLaunchAt = 0L

    /** Single-shot purchase guard around launchBillingFlow. */
    private val purchaseMutex = Mutex()
    /**
     * Volatile so a flag cleared from a billing callback is seen by a coroutine on another thread
     * that checks it in beginPurchaseFlow.
     */
    @Volatile private var purchaseFlowActive = false

    /**
     * Built once at construction with this object as the purchase listener, so all purchase
     * results arrive in onPurchasesUpdated; the pending-purchase options come from config and
     * cannot change after construction.
     */
    internal val billingClient: BillingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().apply {
                // Each option is enabled only when its Config flag is true; with both false the
                // params are built with no pending types enabled.
                if (config.enableOneTimePending) enableOneTimeProducts()
                if (config.enablePrepaidPlans) enablePrepaidPlans()
            }.build()
        )
        .build()

    /** Optional caches for reuse (e.g., offer pickers). */
    internal val inappDetailCache = mutableMapOf<String, ProductDetails>()
    /**
     * Both caches are plain maps, emptied at the start of refreshProductDetails and in end().
     */
    internal val subsDetailCache = mutableMapOf<String, ProductDetails>()

    /**
     * Synchronized because handlePurchases can run in several coroutines at once, one per
     * onPurchasesUpdated event, and all of them add tokens here.
     */
    private val processedTokens: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * The check only posts an error to the listener; construction still completes and the client
     * is still built.
     */
    init {
        // Validate config
        if ((config.consumableInappIds.isNotEmpty() || config.nonConsumableInappIds.isNotEmpty()) &&
            !config.enableOneTimePending) {
            safeUi { listener.onBillingError(-1, "enableOneTimePending=false but INAPP products are configured") }
        }
    }

    // ============ Lifecycle ============

    /** Start connection (idempotent). */
    fun start() {
        Log.d("start() called")

        // Returns only once setup has succeeded; a call made while a connection attempt is still
        // in progress is not blocked here.
        if (ready.get()) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                when (result.responseCode) {
                    BillingResponseCode.OK -> {
                        // A successful setup resets the backoff, so a later disconnect again gets
                        // three retries starting at 500 ms.
                        retryCount = 0
                        ready.set(true)
                        main.post(BillingReadyRunnable(this@BillingManagerKtx))
                        // Load prices and current purchases
                        externalScope.launch {
                            // Runs in order in one coroutine: the restore starts only after the
                            // product refresh returns or throws.
                            refreshProductDetailsAfterSetup(this@BillingManagerKtx)
                            restorePurchasesInternal()
                        }
                    }

                    else -> {
                        // The reconnect is scheduled before the error is posted; both calls only
                        // post to main, so neither blocks this callback.
                        scheduleReconnect()
                        error(result, "onBillingSetupFinished failed")
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Clears the purchase-flow flag so that after reconnecting a new launch is not
                // refused as already in progress.
                endPurchaseFlow()
                ready.set(false)
                scheduleReconnect()
            }
        })
    }

    /** Optional: close connection at app shutdown or when not needed. */
    fun end() {
        Log.d("end() called")

        // Any throwable from endConnection is discarded so that the local state below is always
        // reset.
        try { billingClient.endConnection() } catch (_: Throwable) {}
        endPurchaseFlow()
        ready.set(false)
        inappDetailCache.clear()
        subsDetailCache.clear()
        // Clearing the tokens means a purchase seen before end() is handled again if it shows up
        // after a later start().
        processedTokens.clear()
    }

    // ============ Product details ============

    /**
     * Fetch product details for configured products (INAPP/SUBS).
     * Safe for parallel queries with timeouts and partial-failure tolerance.
     */
    suspend fun refreshProductDetails() {
        Log.d("refreshProductDetails() called")

        // Without a ready connection the refresh returns silently, with no callback.
        if (!ready.get()) return

        // The set union removes duplicates before the list is built, so an ID is never requested
        // twice in one query.
        val inappList = (config.consumableInappIds + config.nonConsumableInappIds)
            .toList()
        val subsList = config.subIds
            .toList()

        if (inappList.isEmpty() && subsList.isEmpty()) {
            // With no IDs configured, the only result is an error posted on main; the caches and
            // owned IDs are left alone.
            safeUi { listener.onBillingError(-1, "No product IDs configured in BillingManagerKtx.Config") }
            return
        }

        val inappParams = buildParams(inappList, BillingClient.ProductType.INAPP)
        // buildParams returns null for an empty list, so a config with only one product type
        // passes null for the other.
        val subsParams  = buildParams(subsList,  BillingClient.ProductType.SUBS)

        // Cleared before the fetch, so if the fetch throws the caches stay empty until the next
        // successful refresh.
        inappDetailCache.clear()
        subsDetailCache.clear()

        // supervisorScope isolates failures of the parallel queries
        val unfetched = emptyList<UnfetchedProduct>()
        try {
            // supervisorScope keeps one failed child query from cancelling its sibling; a
            // throwable that still escapes is turned into an err(-1) report and the method goes
            // on.
            supervisorScope { fetchProductDetails(this@BillingManagerKtx, inappParams, subsParams) }
        } catch (e: Throwable) {
            error(err(-1, "refreshProductDetails exception: ${e.message}"), "refreshProductDetails")
        }

        Log.e("refreshProductDetails: unfetched: ${unfetched.joinToString { it.productId }}")
        // Owned IDs are queried even after a failed fetch, so the posted task always gets the
        // current ownership.
        val owned = getOwnedProductIds()

        main.post(RefreshProductDetailsSafeUiTask(this, unfetched, owned))
    }

    /**
     * Returns null instead of building empty params when there are no IDs of this type.
     */
    private fun buildParams(ids: List<String>, type: String): QueryProductDetailsParams? {
        if (ids.isEmpty()) return null
        return QueryProductDetailsParams.newBuilder()
            .setProductList(
                ids.map { pid ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(pid)
                        .setProductType(type)
                        .build()
                }
            )
            .build()
    }

    /**
     * Queries INAPP and then SUBS one after the other without checking ready; a null purchase list
     * counts as empty. Product IDs of all returned purchases are flattened into a set, so an ID
     * owned through several purchases appears once.
     */
    suspend fun getOwnedProductIds(): Set<String> {
        val inapp = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ).let { result -> result.purchasesList ?: emptyList() }

        val subs = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ).let { result -> result.purchasesList ?: emptyList() }

        return (inapp + subs)
            .flatMap { it.products }
            .toSet()
    }

    // ============ Purchase launching ============

    /**
     * Launch purchase flow for a **one-time** product (INAPP).
     * Always passes a ProductDetailsParams list; works for single item too.
     */
    fun launchInappPurchase(activity: Activity, productId: String) {
        Log.d("launchInappPurchase() called with: activity = $activity, productId = $productId")

        externalScope.launch {
            // Each launch waits on purchaseMutex inside withSinglePurchase, so launches requested
            // in quick succession run one after another, not in parallel.
            withSinglePurchase { LaunchInappPurchaseAction(this@BillingManagerKtx, activity, productId)() }
        }
    }

    /**
     * Launch purchase/upgrade flow for a **subscription** (SUBS).
     * @param offerToken If null, an offer is chosen automatically.
     */
    fun launchSubscriptionPurchase(activity: Activity, productId: String, offerToken: String? = null) {
        Log.d("launchSubscriptionPurchase() called with: activity = $activity, productId = $productId, offerToken = $offerToken")

        // Support is checked on the calling thread before any coroutine starts; when it fails, an
        // error is posted and no launch is queued.
        if (!ensureSubsSupported()) return
        externalScope.launch {
            withSinglePurchase {
                LaunchSubscriptionPurchaseAction(this@BillingManagerKtx, activity, productId, offerToken)()
            }
        }
    }

    /** Restore purchases (INAPP + SUBS) and deliver them via onPurchasesRestored. */
    fun restorePurchases() {
        Log.d("restorePurchases() called")

        externalScope.launch { restorePurchasesInternal() }
    }

    /** PurchasesUpdatedListener — the single entry point for all purchase events. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d("onPurchasesUpdated() called with: result = $result, purchases = $purchases")

        // The finally block clears the flow flag on every branch, including the early return for
        // an OK result with no purchases.
        try {
            when (result.responseCode) {
                // ✅ Purchase Flow success
                BillingResponseCode.OK -> {
                    // An OK result with a null or empty list produces no callback at all.
                    if (purchases.isNullOrEmpty()) return
                    externalScope.launch { handlePurchases(purchases) }
                }
                BillingResponseCode.USER_CANCELED -> {
                    error(result, "User cancelled")
                    // Unlike the other error paths, this listener call is made directly on the
                    // thread that delivered the callback, not posted to main.
                    listener.onErrorForUser("Purchase cancelled")
                }
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // Already owned: the owned purchases are re-queried and reported through the
                    // restore path instead of treating this as an error.
                    externalScope.launch { restorePurchasesInternal() }
                }
                else -> {
                    error(result, "onPurchasesUpdated failed")
                    listener.onErrorForUser("Purchase failed")
                }
            }
        } finally {
            endPurchaseFlow()
        }
    }

    // ============ Helpers ============

    private suspend fun <T> withSinglePurchase(block: suspend () -> T): T {
        // The return inside withLock leaves the method with the block's result, and the lock is
        // released either way, so a block that throws does not leave later launches stuck.
        purchaseMutex.withLock { return block() }
    }
    internal fun beginPurchaseFlow(): Boolean {
        // Check-then-set on one flag: returns true only when no flow is marked active, and marks
        // one active.
        if (purchaseFlowActive) return false
        purchaseFlowActive = true
        return true
    }
    internal fun endPurchaseFlow() { purchaseFlowActive = false }
    internal fun canLaunchNow(): Boolean {
        val now = System.currentTimeMillis()
        // With a 1000 ms debounce: a launch passing at t=5000 blocks a call at t=5400, which
        // leaves lastLaunchAt unchanged, and a call at t=6000 passes and moves it to 6000.
        val ok = now - lastLaunchAt >= LAUNCH_DEBOUNCE_MS
        if (ok) lastLaunchAt = now
        return ok
    }
    private fun scheduleReconnect() {
        // After three attempts, no more reconnects are scheduled until a successful setup resets
        // retryCount.
        if (retryCount == 3) return
        Log.d("scheduleReconnect() called")

        // Delay doubles from 500 ms: retryCount 0 gives 500, 1 gives 1000, 2 gives 2000; the 5000
        // ms cap bounds the value.
        val delay = ((1 shl retryCount) * 500L).coerceAtMost(5000L)
        main.postDelayed({ start() }, delay)
        retryCount += 1
    }

    /**
     * The timeout throws a cancellation exception after 10 s, which callers have to catch or let
     * escape.
     */
    internal suspend fun safeQuery(params: QueryProductDetailsParams) =
        withTimeout(QUERY_TIMEOUT_MS) { billingClient.queryProductDetails(params) }

    private suspend fun handlePurchases(purchases: List<Purchase>) {
        Log.d("handlePurchases() called with: purchases = $purchases")

        // Purchases are handled one at a time in list order; a throw for one purchase is caught
        // below and the loop continues with the next.
        for (p in purchases) {
            when (p.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Dedupe by purchase token
                    if (!processedTokens.add(p.purchaseToken)) continue

                    // Only the first product of a multi-product purchase decides the consume or
                    // acknowledge path.
                    val productId = p.products.firstOrNull().orEmpty()
                    if (productId.isEmpty()) {
                        error(err(-1, "Missing productId"), "handlePurchases")
                        continue
                    }

                    // Consumable means listed in consumableInappIds; every other purchased
                    // product, subscriptions included, goes to acknowledgeIfNeeded.
                    val isConsumable = productId in config.consumableInappIds

                    try {
                        if (isConsumable) {
                            consumeIfNeeded(p, productId)
                        } else {
                            acknowledgeIfNeeded(p, productId)
                        }

                        // Runs after consumeIfNeeded or acknowledgeIfNeeded returns, including
                        // when they returned early after reporting a failed result.
                        withContext(Dispatchers.Main) {
                            HandlePurchasesSuccessAction(this@BillingManagerKtx, p, isConsumable)()
                        }
                    } catch (e: Throwable) {
                        error(err(-1, e.message), "handlePurchases exception")
                    }
                }
                // A pending purchase's token is not recorded, so a later PURCHASED update for the
                // same token still gets handled.
                Purchase.PurchaseState.PENDING -> {
                    // Pending: nothing to deliver yet
                    withContext(Dispatchers.Main) { HandlePurchasesEmptyAction()() }
                }
                else -> Unit
            }
        }
    }

    private suspend fun restorePurchasesInternal() {
        Log.d("restorePurchasesInternal() called")

        // Returns silently when not connected, so restorePurchases() before setup completes
        // produces no callback.
        if (!ready.get()) return
        val inapp = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ).let { result -> result.purchasesList ?: emptyList() }

        val subs = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ).let { result -> result.purchasesList ?: emptyList() }

        // Both lists go to notifyPurchasesRestored on Main in one call, after both queries have
        // finished.
        withContext(Dispatchers.Main) {
            notifyPurchasesRestored(this@BillingManagerKtx, inapp, subs)
        }
    }

    private suspend fun consumeIfNeeded(purchase: Purchase, productId: String) {
        Log.d("consumeIfNeeded() called with: purchase = $purchase, productId = $productId")

        // A timeout throws out of this method, and the throwable is caught by the per-purchase try
        // in handlePurchases.
        val consume = withTimeout(ACK_CONSUME_TIMEOUT_MS) {
            billingClient.consumePurchase(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            )
        }

        // A non-OK consume is reported through error and ends here without throwing, so
        // ConsumeIfNeededAction runs only for an OK result.
        if (consume.billingResult.responseCode != BillingResponseCode.OK) {
            error(consume.billingResult, "consumePurchase failed for $productId")
            return
        }

        withContext(Dispatchers.Main) {
            ConsumeIfNeededAction(this@BillingManagerKtx, purchase, productId)()
        }
    }

    private suspend fun acknowledgeIfNeeded(purchase: Purchase, productId: String) {
        Log.d("acknowledgeIfNeeded() called with: purchase = $purchase, productId = $productId")

        // An already-acknowledged purchase returns at once: no request is sent and
        // AcknowledgeIfNeededAction is not invoked.
        if (purchase.isAcknowledged) return
        val ack = withTimeout(ACK_CONSUME_TIMEOUT_MS) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            )
        }
        // acknowledgePurchase yields a BillingResult directly, while consumePurchase wraps it,
        // hence the two different field accesses.
        if (ack.responseCode != BillingResponseCode.OK) {
            error(ack, "acknowledgePurchase failed for $productId")
            return
        }

        withContext(Dispatchers.Main) {
            AcknowledgeIfNeededAction(this@BillingManagerKtx, purchase, productId)()
        }
    }

    /**
     * A caller-supplied token is returned without checking it against details. Otherwise offers
     * without pricing phases are ignored and the first one with an infinitely recurring phase
     * wins. For example, with offers A (one finite trial phase) and B (trial plus infinite phase),
     * B is chosen; if neither had an infinite phase, A would be; with no offers the result is
     * null.
     */
    internal fun chooseOfferToken(details: ProductDetails, preferred: String?): String? {
        if (preferred != null) return preferred
        val offersWithPhases = details.subscriptionOfferDetails.orEmpty().filter {
            it.pricingPhases?.pricingPhaseList.orEmpty().isNotEmpty()
        }
        // Prefer offers with an infinitely recurring phase
        val preferredOffer = offersWithPhases.firstOrNull { offer ->
            offer.pricingPhases?.pricingPhaseList?.any { it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING } == true
        } ?: offersWithPhases.firstOrNull()
        return preferredOffer?.offerToken
    }

    /**
     * Posts the block to the main looper wrapped in SafeUiRunnable; it does not wait for the block
     * to run.
     */
    private inline fun safeUi(crossinline f: () -> Unit) { main.post(SafeUiRunnable { f() }) }

    private fun ensureSubsSupported(): Boolean {
        // Asked synchronously of the client on every subscription launch; any response other than
        // OK counts as unsupported.
        val ok = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingResponseCode.OK
        if (!ok) safeUi { listener.onBillingError(-1, "Subscriptions not supported on this device/account") }
        return ok
    }

    /**
     * A null debug message becomes empty, so the built result always has a non-null message.
     */
    internal fun err(code: Int, debug: String?): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(debug.orEmpty()).build()

    /**
     * Formats as name(code): debugMessage. Codes not listed here, including the -1 used with err
     * in this class, are rendered as UNKNOWN, e.g. "UNKNOWN(-1): Missing productId".
     */
    private fun readable(result: BillingResult): String {
        val codeName = when (result.responseCode) {
            BillingResponseCode.OK -> "OK"
            BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
            BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
            BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
            BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
            BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            BillingResponseCode.ERROR -> "ERROR"
            BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
            BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
            BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
            else -> "UNKNOWN"
        }
        return "$codeName(${result.responseCode}): ${result.debugMessage}"
    }

    /**
     * A finishing or destroyed activity is rejected; both checks must be false for it to count as
     * usable.
     */
    internal fun isUsableForBilling(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed

    // Single source of truth for error reporting
    internal fun error(result: BillingResult, where: String) {
        // Posted to main and wrapped in runCatching, so an exception thrown by the listener is
        // discarded and does not crash the main loop; the message reads "where →
        // readable(result)".
        main.post { runCatching { listener.onBillingError(result.responseCode, "$where → ${readable(result)}") } }
    }

    companion object {
        /**
         * Minimum gap in milliseconds between two launches accepted by canLaunchNow.
         */
        private const val LAUNCH_DEBOUNCE_MS = 1_000L
        /**
         * Limit applied by safeQuery to each product details query.
         */
        private const val QUERY_TIMEOUT_MS = 10_000L
        /**
         * Limit applied separately to each consume and each acknowledge request.
         */
        private const val ACK_CONSUME_TIMEOUT_MS = 10_000L
    }
}
