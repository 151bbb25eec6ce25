/*
 * Connects the MRZ reading screen's callbacks to navigation. The first two store the value they
 * receive in mrzInfo, then open the NFC scan or manual entry. The third opens manual entry without
 * storing anything, and the fourth goes back.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.theme.SelfModifier

/**
 * Composable route function for the passport MRZ reading screen.
 */
class PassportMrzRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PassportMRZReadingScreen(
            selfModifier,
            { _, info, _ ->
                mrzInfo = info
                // mrzInfo is assigned before navigating, so it is already set when the NFC scan
                // destination opens.
                navController.navigate("passport_nfc_scan")
            },
            { mrz ->
                mrzInfo = mrz
                navController.navigate("passport_enter_mrz")
            },
            {
                // This path leaves mrzInfo unchanged, so manual entry starts with whatever value
                // was stored earlier.
                navController.navigate("passport_enter_mrz")
            },
            { navController.navigateUp() }
        )
    }
}
