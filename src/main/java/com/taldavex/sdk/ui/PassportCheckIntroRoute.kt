package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckIntro
import com.taldavex.ui.theme.SelfModifier

internal class PassportCheckIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val callback: (exception: Exception?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val background = selfModifier.color.backgroundPrimary
        ScreenBackground(selfModifier, background)
        // Back pops the liveness intro inclusively, just like close. It leaves the flow rather
        // than returning to the liveness screens, and tells the caller it was cancelled.
        val leave = {
            navController.popBackStack("passport_liveness_intro", true)
            callback(Exception("Passport verification cancelled"))
        }
        PassportCheckIntro(
            selfModifier = selfModifier,
            onBack = leave,
            onContinue = { navController.navigate("passport_check_chip") },
            onClose = leave
        )
    }
}
