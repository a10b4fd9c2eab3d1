/*
 * A Runnable that signals readiness to the billing manager's listener; run returns normally even
 * if the callback fails.
 */
package com.pelnenex

/**
 * Notifies the listener that billing is ready, swallowing any exception it throws.
 */
class BillingReadyRunnable(
    private val billingManager: BillingManagerKtx
) : Runnable {
    override fun run() {
        runCatching { billingManager.listener.onBillingReady() }
    }
}
