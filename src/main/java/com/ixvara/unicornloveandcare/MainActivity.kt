/*
 * Builds a scrolling column with a status text and four buttons, then creates and starts the
 * billing manager with three product IDs, and ends it in onDestroy. Each button passes the manager
 * an ID from that config. Every listener callback appends one line to the status text, so the text
 * is a running log of billing events in the order they arrive. MainActivityTest reads that text
 * after idling the main looper.
 */
package com.ixvara.unicornloveandcare

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.UnfetchedProduct
import com.dalrotix.lib.ui.views.NoScrollFocusRelativeLayout
import com.pelnenex.BillingManagerKtx

/** The app's start: sets the billing layer going and shows, a line each, what its listener is told. */
class MainActivity : Activity(), BillingManagerKtx.Listener {

    /**
     * Assigned near the end of onCreate, after the buttons exist. Their click lambdas read it only
     * when clicked, so the lateinit is set by then.
     */
    private lateinit var billing: BillingManagerKtx
    /**
     * Internal so MainActivityTest can read the accumulated lines.
     */
    internal lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(status)
        // The IDs passed here must be in the config below. Per BillingManagerKtxTest, an unknown
        // ID is reported as an error, for example "INAPP ProductDetails not loaded for gems".
        column.addButton("Buy coins") { billing.launchInappPurchase(this, "coins") }
        column.addButton("Remove ads") { billing.launchInappPurchase(this, "remove_ads") }
        column.addButton("Subscribe monthly") { billing.launchSubscriptionPurchase(this, "monthly") }
        column.addButton("Restore") { billing.restorePurchases() }
        // Per its test, NoScrollFocusRelativeLayout keeps a focusable child from taking focus and
        // scrolling the enclosing ScrollView.
        val content = NoScrollFocusRelativeLayout(this).apply { addView(column) }
        setContentView(ScrollView(this).apply { addView(content) })

        val config = BillingManagerKtx.Config(
            consumableInappIds = setOf("coins"),
            nonConsumableInappIds = setOf("remove_ads"),
            subIds = setOf("monthly")
        )
        billing = BillingManagerKtx(applicationContext, config, this)
        billing.start()
    }

    override fun onDestroy() {
        // Ended before super.onDestroy. Per BillingManagerKtxTest, end clears the detail caches,
        // and a launch after it reports "BillingClient not ready; try again".
        billing.end()
        super.onDestroy()
    }

    private fun LinearLayout.addButton(label: String, onClick: () -> Unit) =
        addView(Button(context).apply { text = label; setOnClickListener { onClick() } })

    /**
     * Each call adds a newline, so the text is a series of lines, each ending in a newline.
     */
    private fun show(line: String) = status.append("$line\n")

    override fun onBillingReady() = show("Billing ready")

    override fun onBillingError(code: Int, message: String) = show("Billing error $code: $message")

    override fun onErrorForUser(message: String) = show(message)

    override fun onPricesUpdated(
        inappDetails: Map<String, ProductDetails>,
        subDetails: Map<String, ProductDetails>,
        unfetched: List<UnfetchedProduct>,
        ownedIds: Set<String>
    ) {
        // Kotlin's set union keeps one-time IDs first, then subscriptions. The config gives
        // "coins, remove_ads, monthly", and an empty owned set gives "Owned: " with a trailing
        // space.
        show("Details loaded: ${(inappDetails.keys + subDetails.keys).joinToString()}")
        show("Owned: ${ownedIds.joinToString()}")
    }

    override fun onPurchasesRestored(activePurchases: List<Purchase>) =
        show("Purchases restored: ${activePurchases.size}")

    override fun onPurchaseSuccess(purchase: Purchase, isConsumable: Boolean) =
        show("Purchased ${purchase.products.joinToString()}")

    override fun onConsumeSuccess(purchaseToken: String, productId: String) = show("Consumed $productId")

    override fun onAcknowledgeSuccess(purchaseToken: String, productId: String) = show("Acknowledged $productId")
}
