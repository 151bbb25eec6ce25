/*
 * Shows the failed-read screen, whose two actions end the flow in the same way.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.DocumentFailed
import com.taldavex.ui.theme.SelfModifier

/**
 * callback takes a non-null Exception, because every path on this screen reports a failure.
 */
internal class ReadPassportFailedRoute(
    private val selfModifier: SelfModifier,

    private val navController: NavController,

    private val startRoute: String,

    private val callback: (Exception) -> Unit,
) {

    @Composable
    @androidx.compose.ui.UiComposable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Try again and close both pop back through startRoute, removing that entry as well, and
        // then pass callback identical exceptions, so the caller cannot tell which one was
        // pressed.
        DocumentFailed(
            selfModifier = selfModifier,
            onTryAgain = {
                navController.popBackStack(
                    route = startRoute,
                    inclusive = true
                )

                callback.invoke(Exception("Passport verification failed"))
            },
            onClose = {
                navController.popBackStack(
                    route = startRoute,
                    inclusive = true
                )

                callback.invoke(Exception("Passport verification failed"))
            }
        )
    }
}
