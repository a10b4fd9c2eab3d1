/*
 * Starts MainActivity under Robolectric and idles the main looper so the billing callbacks posted
 * there run. It then checks the status log, clicks Buy coins and checks for the cancel line.
 */
package com.ixvara.unicornloveandcare

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsBillingAndBuyingCoinsIsCancelledByTheStandIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Shows the expected start order: ready, details of all three IDs, nothing owned, then
        // zero restored purchases.
        assertEquals("Billing ready\nDetails loaded: coins, remove_ads, monthly\nOwned: \nPurchases restored: 0\n",
            activity.status.text.toString())

        val buttons = ArrayList<View>()
        // single() fails unless exactly one view carries the text "Buy coins".
        activity.window.decorView.findViewsWithText(buttons, "Buy coins", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println(activity.status.text)
        assertTrue(activity.status.text.lines().contains("Purchase cancelled"))
    }
}
