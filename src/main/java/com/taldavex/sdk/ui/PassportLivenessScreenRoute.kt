/*
 * Runs the liveness check without a credential, stores the snapshot it returns in selfieImage, and
 * then moves on to passport_check_intro.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.theme.SelfModifier

internal class PassportLivenessScreenRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The result's second value is ignored. Back pops passport_liveness_intro inclusively,
        // leaving the flow, and reports nothing because this route takes no callback.
        LivenessCheckScreen(
            selfModifier = selfModifier,
            withCredential = false,
            onResult = { snapshot, _ ->
                selfieImage = snapshot

                navController.navigate("passport_check_intro")
            },
            onBack = { navController.popBackStack("passport_liveness_intro", true) }
        )
    }
}
