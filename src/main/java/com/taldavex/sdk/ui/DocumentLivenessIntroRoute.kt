/*
 * Shows the liveness-check intro over the primary background and routes its actions through the
 * shared NavController. Skipping pops one screen and then reports a null result through onFinish,
 * while starting navigates to the liveness check route. The system back gesture is handled the
 * same way as skipping.
 */
package com.taldavex.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.liveness.LivenessCheckIntro
import com.taldavex.ui.theme.SelfModifier

class DocumentLivenessIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val onFinish: (Exception?) -> Unit,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

        // Cancel ends the whole flow with a null exception. Continue only moves on to the liveness
        // check.
        LivenessCheckIntro(
            selfModifier,
            5,
            onSkip = {
                navController.popBackStack()
                onFinish(null)
            },
            onStart = {
                navController.navigate(routes.livenessCheck)
            }
        )

        // Back pops only this screen, not up to a start route, and then calls onFinish(null), just
        // as onSkip does.
        BackHandler {
            navController.popBackStack()
            onFinish(null)
        }
    }
}
