/*
 * Shows the document-success screen as a navigation destination. Both of its actions clear the
 * back stack down to the start route, including that route, and then report completion with a null
 * error.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.DocumentSuccess
import com.taldavex.ui.theme.SelfModifier

internal class DocumentSuccessRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val startRoute: String,
    private val onFinish: (e: Exception?) -> Unit
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Confirm and chat support act the same way. Each pops inclusively to startRoute with
        // saveState false, so the flow's entries and their state are dropped before onFinish(null)
        // runs.
        DocumentSuccess(
            selfModifier = selfModifier,
            onConfirm = {
                navController.popBackStack(
                    startRoute,
                    true,
                    false
                )
                onFinish(null)
            },
            onChatSupport = {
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
