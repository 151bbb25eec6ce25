package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Enables the timeout flag and starts the passport NFC timeout countdown.
 */
class PassportTimeoutStart(
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
    private val isError: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The flag is set before the countdown starts, so the countdown begins with it enabled.
        isEnableTimeout.element = true
        startTimeout(isEnableTimeout, timeoutTicks, isError)
    }
}
