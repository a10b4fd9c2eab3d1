/*
 * Wraps a lambda as a Runnable; any exception the lambda throws stops inside run.
 */
package com.pelnenex

/**
 * Small helper that makes UI-thread listener delivery resilient.
 *
 * Runs [block] and swallows any exception it throws.
 */
class SafeUiRunnable(private val block: () -> Unit) : Runnable {
    override fun run() {
        runCatching { block() }
    }
}
