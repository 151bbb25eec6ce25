/*
 * Sets the timeout flag to true, then runs startTimeout with that same flag, the tick count and
 * the error state.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun enableScanTimeout(
    isEnableTimeout: Ref.BooleanRef,
    timeoutTicks: MutableIntState,
    isError: MutableState<Boolean>,
) {
    isEnableTimeout.element = true
    startTimeout(isEnableTimeout, timeoutTicks, isError)
}
