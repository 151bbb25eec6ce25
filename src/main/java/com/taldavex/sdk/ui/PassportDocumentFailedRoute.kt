/*
 * Shows the passport failure screen as a navigation destination. Try again hands the
 * NavController, the callback and a failure exception to popAndNotify, while close leaves the flow
 * directly.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.DocumentFailed
import com.taldavex.ui.theme.SelfModifier

internal class PassportDocumentFailedRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val callback: (exception: Exception) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Close pops passport_liveness_intro inclusively and, unlike try again, passes nothing to
        // the callback.
        DocumentFailed(
            selfModifier = selfModifier,
            onTryAgain = { popAndNotify(navController, callback, Exception("Passport verification failed")) },
            onClose = { navController.popBackStack("passport_liveness_intro", true) }
        )
    }
}
