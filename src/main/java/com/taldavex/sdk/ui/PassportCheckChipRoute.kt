package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckChip
import com.taldavex.ui.theme.SelfModifier

internal class PassportCheckChipRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val callback: (exception: Exception?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val background = selfModifier.color.backgroundPrimary
        ScreenBackground(selfModifier, background)
        // Back pops a single entry, while close pops the liveness intro inclusively. Close
        // therefore leaves the passport flow entirely and tells the caller it was cancelled.
        PassportCheckChip(
            selfModifier = selfModifier,
            onBack = { navController.navigateUp() },
            onContinue = { navController.navigate("passport_mrz_intro") },
            onClose = {
                navController.popBackStack("passport_liveness_intro", true)
                callback(Exception("Passport verification cancelled"))
            }
        )
    }
}
