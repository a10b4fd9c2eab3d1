/*
 * Drives BillingManagerKtx under Robolectric against a BillingClient that connects at once,
 * describes any product it is asked about and cancels every launched flow. Each listener callback
 * becomes one string in a shared list, and the tests compare that list. Because the client posts
 * its callbacks to the main looper, most tests call idle() before asserting. The static
 * BillingClient.purchases map plays the store's owned purchases. Tests fill it before acting, and
 * emptyStore clears it after each test.
 */
package com.pelnenex

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.UnfetchedProduct
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingManagerKtxTest {

    /** Records each callback as one line. */
    private class Recorder : BillingManagerKtx.Listener {
        val events = mutableListOf<String>()
        /**
         * Holds the last maps from onPricesUpdated so a test can check details, not just keys.
         */
        var inapp = emptyMap<String, ProductDetails>()
        var subs = emptyMap<String, ProductDetails>()
        override fun onBillingReady() { events += "ready" }
        override fun onBillingError(code: Int, message: String) { events += "error $code: $message" }
        override fun onErrorForUser(message: String) { events += "user: $message" }
        override fun onPricesUpdated(
            inappDetails: Map<String, ProductDetails>,
            subDetails: Map<String, ProductDetails>,
            unfetched: List<UnfetchedProduct>,
            ownedIds: Set<String>
        ) {
            inapp = inappDetails
            subs = subDetails
            // Map keys print as Kotlin sets, for example "prices [coins, remove_ads] [monthly]
            // owned []".
            events += "prices ${inappDetails.keys} ${subDetails.keys} owned $ownedIds"
        }
        override fun onPurchaseSuccess(purchase: Purchase, isConsumable: Boolean) {
            events += "success ${purchase.products} $isConsumable"
        }
        override fun onPurchasesRestored(activePurchases: List<Purchase>) {
            events += "restored ${activePurchases.map { it.purchaseToken }}"
        }
        override fun onAcknowledgeSuccess(purchaseToken: String, productId: String) { events += "ack $purchaseToken $productId" }
        override fun onConsumeSuccess(purchaseToken: String, productId: String) { events += "consume $purchaseToken $productId" }
    }

    private val recorder = Recorder()
    /**
     * Positional: coins is consumable, remove_ads is a non-consumable one-time product, monthly is
     * a subscription.
     */
    private val config = BillingManagerKtx.Config(setOf("coins"), setOf("remove_ads"), setOf("monthly"))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun manager(config: BillingManagerKtx.Config = this.config) =
        BillingManagerKtx(RuntimeEnvironment.getApplication(), config, recorder)

    /**
     * Runs start's callbacks and then clears the record, so later events come only from the step
     * under test.
     */
    private fun started() = manager().apply { start(); idle(); recorder.events.clear() }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Defaults to a paid, unacknowledged purchase.
     */
    private fun purchase(token: String, id: String, state: Int = Purchase.PurchaseState.PURCHASED, acked: Boolean = false) =
        Purchase(token, listOf(id), state, acked)

    /**
     * Each pair gives an offer token and the recurrence mode of its single pricing phase. With no
     * pairs, the offer list is empty, not null.
     */
    private fun subsDetails(id: String, vararg offers: Pair<String, Int>) = ProductDetails(id, BillingClient.ProductType.SUBS,
        offers.map { (token, mode) ->
            ProductDetails.SubscriptionOfferDetails(token, ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(mode))))
        })

    @After
    fun emptyStore() = BillingClient.purchases.clear()

    @Test
    fun startReportsReadyThenLoadsDetailsAndPurchases() {
        manager().start()
        idle()
        assertEquals(listOf("ready", "prices [coins, remove_ads] [monthly] owned []", "restored []"), recorder.events)
    }

    @Test
    fun oneTimeProductsWithoutPendingPurchasesAreAConfigError() {
        // start is never called. The config error is reported once the manager has been built and
        // the looper idled, and it carries code -1.
        manager(BillingManagerKtx.Config(consumableInappIds = setOf("coins"), enableOneTimePending = false))
        idle()
        assertEquals(listOf("error -1: enableOneTimePending=false but INAPP products are configured"), recorder.events)
    }

    @Test
    fun productDetailsComeByTypeWithTheSubscriptionsOffer() {
        val manager = started()
        runBlocking { manager.refreshProductDetails() }
        idle()
        assertEquals(listOf("prices [coins, remove_ads] [monthly] owned []"), recorder.events)
        assertEquals(BillingClient.ProductType.INAPP, recorder.inapp.getValue("coins").productType)
        // The client builds this token from the product ID plus "-offer".
        assertEquals("monthly-offer", recorder.subs.getValue("monthly").subscriptionOfferDetails!!.single().offerToken)
    }

    @Test
    fun productDetailsErrors() {
        manager(BillingManagerKtx.Config()).start()
        idle()
        // With no IDs, start still reports ready and the restore, and the missing-IDs error comes
        // between them.
        assertEquals(listOf("ready", "error -1: No product IDs configured in BillingManagerKtx.Config", "restored []"), recorder.events)

        recorder.events.clear()
        // run() is called directly, so its events are recorded without idling. Empty inputs give
        // an empty prices line, then the no-details error.
        RefreshProductDetailsSafeUiTask(manager(), emptyList(), emptySet()).run()
        assertEquals(listOf("prices [] [] owned []",
            "error -1: No ProductDetails loaded. Check product IDs / Play Console config."), recorder.events)
    }

    @Test
    fun ownedIdsAreTheProductsOfTheStoresPurchases() {
        BillingClient.purchases[BillingClient.ProductType.INAPP] = mutableListOf(purchase("t-ads", "remove_ads"))
        BillingClient.purchases[BillingClient.ProductType.SUBS] = mutableListOf(purchase("t-month", "monthly"))
        // Owned IDs cover both product types.
        assertEquals(setOf("remove_ads", "monthly"), runBlocking { started().getOwnedProductIds() })
    }

    @Test
    fun buyingAOneTimeProductOpensTheFlowThatTheStandInCancels() {
        started().launchInappPurchase(activity(), "coins")
        idle()
        // The cancelled flow yields a user message and then an error with code 1. The debug
        // message is empty, so the text ends after "USER_CANCELED(1): ".
        assertEquals(listOf("user: Purchase cancelled", "error 1: User cancelled → USER_CANCELED(1): "), recorder.events)
    }

    @Test
    fun launchErrorsAndDebounce() {
        val activity = activity()
        // Five managers share one recorder, so their errors appear in call order.
        val (gems, monthly, coins, yearly, finishing) = List(5) { started() }
        // SUBS details sit in the one-time cache, so the type check fails.
        monthly.inappDetailCache["monthly"] = subsDetails("monthly")
        coins.subsDetailCache["coins"] = coins.inappDetailCache.getValue("coins")
        // No offers means no offer token can be chosen.
        yearly.subsDetailCache["yearly"] = subsDetails("yearly")
        gems.launchInappPurchase(activity, "gems")
        monthly.launchInappPurchase(activity, "monthly")
        coins.launchSubscriptionPurchase(activity, "coins")
        yearly.launchSubscriptionPurchase(activity, "yearly")
        // A finished activity is rejected before any flow opens.
        activity.finish()
        finishing.launchInappPurchase(activity, "coins")
        idle()
        assertEquals(listOf(
            "error -1: INAPP ProductDetails not loaded for gems",
            "error -1: Product monthly is not INAPP",
            "error -1: Product coins is not SUBS",
            "error -1: No valid offerToken for yearly",
            "error -1: Activity not in valid state for billing"
        ), recorder.events)

        recorder.events.clear()
        val manager = started()
        manager.launchInappPurchase(activity(), "coins")
        idle()
        // The second launch of the same product adds no events. Only one cancel pair is recorded.
        manager.launchInappPurchase(activity(), "coins")
        idle()
        assertEquals(listOf("user: Purchase cancelled", "error 1: User cancelled → USER_CANCELED(1): "), recorder.events)
    }

    @Test
    fun subscribingOpensTheFlowThatTheStandInCancels() {
        started().launchSubscriptionPurchase(activity(), "monthly")
        idle()
        assertEquals(listOf("user: Purchase cancelled", "error 1: User cancelled → USER_CANCELED(1): "), recorder.events)
    }

    @Test
    fun offerChoicePrefersTheGivenTokenThenTheEndlessOffer() {
        val details = subsDetails("monthly", "intro" to ProductDetails.RecurrenceMode.NON_RECURRING,
            "base" to ProductDetails.RecurrenceMode.INFINITE_RECURRING)
        val manager = manager()
        // The offer with an INFINITE_RECURRING phase wins over the non-recurring intro, even
        // though intro is listed first. A token passed in wins over both.
        assertEquals("base", manager.chooseOfferToken(details, null))
        assertEquals("given", manager.chooseOfferToken(details, "given"))
        // With only a non-recurring offer, that offer is still chosen. No offers at all gives
        // null.
        assertEquals("intro", manager.chooseOfferToken(subsDetails("m", "intro" to ProductDetails.RecurrenceMode.NON_RECURRING), null))
        assertNull(manager.chooseOfferToken(subsDetails("m"), null))
    }

    @Test
    fun aPaidConsumableIsConsumedAndReported() {
        started().onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("t1", "coins")))
        idle()
        // The consume is reported before the success, and isConsumable is true for coins.
        assertEquals(listOf("consume t1 coins", "success [coins] true"), recorder.events)
    }

    @Test
    fun paidPurchasesAreAcknowledgedOnceAndPendingOnesWait() {
        val manager = started()
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(
            purchase("t2", "remove_ads"),
            purchase("t2", "remove_ads"),
            purchase("t3", "monthly", acked = true),
            purchase("t4", "remove_ads", Purchase.PurchaseState.PENDING)
        ))
        idle()
        // Token t2 appears twice but is acknowledged once. t3 is already acknowledged, so it only
        // reports success. The pending t4 reports nothing.
        assertEquals(listOf("ack t2 remove_ads", "success [remove_ads] false", "success [monthly] false"), recorder.events)
    }

    @Test
    fun purchaseResultCodes() {
        val manager = started()
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        BillingClient.purchases[BillingClient.ProductType.INAPP] = mutableListOf(purchase("t-ads", "remove_ads"))
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        manager.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        idle()
        // Both user messages come before the error reports and the restore. ITEM_ALREADY_OWNED
        // gives no error line of its own but triggers a restore, which finds t-ads. ERROR gives
        // "Purchase failed" and code 6.
        assertEquals(listOf(
            "user: Purchase cancelled",
            "user: Purchase failed",
            "error 1: User cancelled → USER_CANCELED(1): ",
            "restored [t-ads]",
            "error 6: onPurchasesUpdated failed → ERROR(6): "
        ), recorder.events)
    }

    @Test
    fun restoreDeliversOneTimeThenSubscriptionPurchases() {
        BillingClient.purchases[BillingClient.ProductType.SUBS] = mutableListOf(purchase("t-month", "monthly"))
        BillingClient.purchases[BillingClient.ProductType.INAPP] = mutableListOf(purchase("t-ads", "remove_ads"))
        started().restorePurchases()
        idle()
        // SUBS was stored first, yet one-time purchases are listed first.
        assertEquals(listOf("restored [t-ads, t-month]"), recorder.events)
    }

    @Test
    fun endClosesTheConnectionAndClearsTheCaches() {
        val manager = started()
        manager.end()
        assertTrue(manager.inappDetailCache.isEmpty() && manager.subsDetailCache.isEmpty())
        manager.launchInappPurchase(activity(), "coins")
        idle()
        // After end, a launch reports not ready rather than opening a flow.
        assertEquals(listOf("error -1: BillingClient not ready; try again"), recorder.events)
    }
}
