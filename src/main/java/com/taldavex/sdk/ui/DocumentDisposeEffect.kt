package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

internal class DocumentDisposeEffect(
    private val activity: ComponentActivity?,
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
) : DisposableEffectResult {
    // Stops NFC reading and resets the timeout when the screen leaves composition
    override fun dispose() {
        // With a null activity, NFC is left alone but the timeout is still reset.
        activity?.let { disableNFC(it) }
        isEnableTimeout.element = false
        // Ticks go back to 0 along with the cleared flag.
        setTimeoutTicks(timeoutTicks, 0)
    }
}
