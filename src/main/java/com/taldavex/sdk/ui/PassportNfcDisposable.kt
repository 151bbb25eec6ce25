/*
 * Acts as the cleanup result of a DisposableEffect. On dispose it turns NFC off, clears the shared
 * timeout flag and resets the tick count to zero.
 */
package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

internal class PassportNfcDisposable(
    private val activity: Activity,
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        disableNFC(activity)
        isEnableTimeout.element = false
        timeoutTicks.intValue = 0
    }
}
