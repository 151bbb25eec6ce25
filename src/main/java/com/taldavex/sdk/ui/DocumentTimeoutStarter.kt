/*
 * Suspending action that turns on the shared timeout flag and then calls startTimeout with that
 * flag, the tick counter and the error state.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class DocumentTimeoutStarter(
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
    private val isError: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // This is set before startTimeout runs. DocumentDisposeEffect clears the same BooleanRef
        // on dispose.
        isEnableTimeout.element = true
        startTimeout(isEnableTimeout, timeoutTicks, isError)
    }
}
