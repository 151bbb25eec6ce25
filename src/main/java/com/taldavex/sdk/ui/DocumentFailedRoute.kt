/*
 * Shows the failed-document screen as a navigation destination. Both of its actions unwind the
 * back stack to the start route, removing that route too, and then report completion with a null
 * error.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.DocumentFailed
import com.taldavex.ui.theme.SelfModifier

internal class DocumentFailedRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val startRoute: String,
    private val onFinish: (e: Exception?) -> Unit
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Try again and close act the same way. popBackStack(startRoute, true, false) pops up to
        // and including startRoute without saving the popped entries' state, and onFinish runs
        // only after the pop.
        DocumentFailed(
            selfModifier = selfModifier,
            onTryAgain = {
                navController.popBackStack(
                    startRoute,
                    true,
                    false
                )
                onFinish(null)
            },
            onClose = {
                navController.popBackStack(
                    startRoute,
                    true,
                    false
                )
                onFinish(null)
            }
        )
    }
}
