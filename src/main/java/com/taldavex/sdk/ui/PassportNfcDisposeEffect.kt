package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

/**
 * Disposable effect that cleans up NFC resources when the NFC Composable leaves composition.
 * Disables NFC, turns the timeout off and resets the timeout ticks.
 */
class PassportNfcDisposeEffect(
    private val activity: Activity,
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState
) : DisposableEffectResult {
    /**
     * Turns the flag off and sets the ticks to 0, so entering the screen again starts with no
     * leftover timeout state.
     */
    override fun dispose() {
        disableNFC(activity)
        isEnableTimeout.element = false
        setTimeoutTicks(timeoutTicks, 0)
    }
}
