/*
 * Shows the liveness screen with credentials turned off, stores the selfie captures in the shared
 * selfieImage value, then picks the next capture step from the shared docType value; back pops one
 * entry.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.theme.SelfModifier

class DocumentLivenessRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The second result argument is ignored. The match is exact and case-sensitive, so only
        // "passport" leads to the MRZ intro and every other docType value leads to front-side ID
        // capture.
        LivenessCheckScreen(
            selfModifier = selfModifier,
            withCredential = false,
            onResult = { selfieCaptures, _ ->
                selfieImage = selfieCaptures

                when (docType) {
                    "passport" -> {
                        navController.navigate(routes.passportCaptureMRZIntro)
                    }
                    else -> {
                        navController.navigate(routes.iDDocumentCaptureFrontIntro)
                    }
                }
            },
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
