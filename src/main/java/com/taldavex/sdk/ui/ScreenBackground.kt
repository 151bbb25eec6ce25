package com.taldavex.sdk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.taldavex.ui.theme.SelfModifier

/**
 * Paints the whole screen in one color behind the screen drawn after it.
 */
@Composable
fun ScreenBackground(selfModifier: SelfModifier, color: Color) {
    Box(modifier = Modifier.fillMaxSize().background(color))
}
