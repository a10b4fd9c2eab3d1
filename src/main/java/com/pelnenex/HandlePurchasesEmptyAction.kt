/*
 * Holds a suspend action whose invocation does nothing and returns immediately.
 */
package com.pelnenex

internal class HandlePurchasesEmptyAction {
    suspend operator fun invoke() {}
}
