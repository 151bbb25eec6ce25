/*
 * Cleanup result for a DisposableEffect that turns NFC off, clears the timeout flag and resets
 * ticks to zero.
 */
package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

class DocumentTimeoutDisposable(
    private val activity: ComponentActivity?,
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity skips only the NFC step; the timeout state is reset either way.
        activity?.let { disableNFC(it) }
        isEnableTimeout.element = false
        timeoutTicks.intValue = 0
    }
}
