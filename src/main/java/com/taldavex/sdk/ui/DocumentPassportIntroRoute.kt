/*
 * Shows the passport check intro over a primary-colour background. Continue opens the liveness
 * check intro and back pops one entry.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckIntro
import com.taldavex.ui.theme.SelfModifier

class DocumentPassportIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val startRoute: String,
    private val onFinish: (Exception?) -> Unit,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        // Close pops back to startRoute and removes that entry too, since inclusive is true. Only
        // after that does it call onFinish with null, which reports that the user ended the flow
        // without an error.
        PassportCheckIntro(
            selfModifier = selfModifier,
            onBack = {
                navController.popBackStack()
            },
            onContinue = {
                navController.navigate(routes.livenessCheckIntro)
            },
            onClose = {
                navController.popBackStack(startRoute, true)
                onFinish(null)
            }
        )
    }
}
