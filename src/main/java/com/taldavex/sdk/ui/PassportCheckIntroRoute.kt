package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckIntro
import com.taldavex.ui.theme.SelfModifier

internal class PassportCheckIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val background = selfModifier.color.backgroundPrimary
        ScreenBackground(selfModifier, background)
        // Back pops the liveness intro inclusively, just like close. It leaves the flow rather
        // than returning to the liveness screens.
        PassportCheckIntro(
            selfModifier = selfModifier,
            onBack = { navController.popBackStack("passport_liveness_intro", true) },
            onContinue = { navController.navigate("passport_check_chip") },
            onClose = { navController.popBackStack("passport_liveness_intro", true) }
        )
    }
}
