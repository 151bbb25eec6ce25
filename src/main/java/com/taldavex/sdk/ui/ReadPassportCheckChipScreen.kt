/*
 * Shows the passport chip-check step and maps its three actions to navigation: back pops one
 * entry, continue opens the MRZ intro route, and close leaves the flow.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckChip
import com.taldavex.ui.theme.SelfModifier

class ReadPassportCheckChipScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: PassportRoute,
    private val startRoute: String,
) {
    @Composable
    fun AnimatedContentScope.ReadPassportCheckChipScreen(navBackStackEntry: NavBackStackEntry) {
        val backgroundPrimary = selfModifier.color.backgroundPrimary
        ScreenBackground(
            selfModifier,
            backgroundPrimary,
        )
        // Close pops with inclusive = true, which removes startRoute itself along with everything
        // above it.
        PassportCheckChip(
            selfModifier = selfModifier,
            onBack = { navController.navigateUp() },
            onContinue = { navController.navigate(routes.passportCaptureMRZIntro) },
            onClose = { navController.popBackStack(startRoute, inclusive = true) },
        )
    }
}
