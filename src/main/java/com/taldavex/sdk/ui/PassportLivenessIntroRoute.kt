/*
 * Shows the liveness intro that opens the passport flow, drawn over the primary background with
 * progress fixed at 5.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.liveness.LivenessCheckIntro
import com.taldavex.ui.theme.SelfModifier

internal class PassportLivenessIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val background = selfModifier.color.backgroundPrimary
        ScreenBackground(selfModifier, background)
        // Skip navigates up from this entry, and start pushes passport_liveness_check. The other
        // passport routes pop to passport_liveness_intro inclusively, so this entry is where the
        // whole flow is removed.
        LivenessCheckIntro(
            selfModifier = selfModifier,
            progress = 5,
            onSkip = { navController.navigateUp() },
            onStart = { navController.navigate("passport_liveness_check") }
        )
    }
}
