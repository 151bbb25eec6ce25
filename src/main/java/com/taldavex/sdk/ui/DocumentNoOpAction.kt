/*
 * Suspending action that does nothing and returns Unit when invoked.
 */
package com.taldavex.sdk.ui

internal class DocumentNoOpAction {
    suspend operator fun invoke() = Unit
}
