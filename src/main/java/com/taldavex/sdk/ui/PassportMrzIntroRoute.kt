/*
 * Shows the intro to passport MRZ capture over the primary background; passport_check_chip reaches
 * it through its continue action.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCaptureMRZIntro
import com.taldavex.ui.theme.SelfModifier

internal class PassportMrzIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val background = selfModifier.color.backgroundPrimary
        ScreenBackground(selfModifier, background)
        // Back navigates up from this entry, and continue pushes passport_mrz_capture. With no
        // callback, this screen has no way to report cancellation itself.
        PassportCaptureMRZIntro(
            selfModifier = selfModifier,
            onBack = { navController.navigateUp() },
            onContinue = { navController.navigate("passport_mrz_capture") }
        )
    }
}
