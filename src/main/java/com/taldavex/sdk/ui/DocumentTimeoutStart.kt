/*
 * Sets the shared timeout flag to true, undoing any reset by DocumentTimeoutDisposable. It then
 * calls startTimeout with that flag, the tick counter and the error state.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend inline fun documentTimeoutStart(
    isEnableTimeout: Ref.BooleanRef,
    timeoutTicks: MutableIntState,
    isError: MutableState<Boolean>,
) {
    isEnableTimeout.element = true
    startTimeout(
        isEnableTimeout,
        timeoutTicks = timeoutTicks,
        isError = isError,
    )
}
