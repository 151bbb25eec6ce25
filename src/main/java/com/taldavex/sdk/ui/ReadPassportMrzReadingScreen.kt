/*
 * Shows MRZ reading and routes on its outcome. On success the info goes into the shared mrzInfo,
 * and the NFC scan opens after a one-second pause. A failed check also stores the read MRZ but
 * goes to manual entry. Choosing to enter data goes there without storing anything.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReadPassportMrzReadingScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: PassportRoute,
) {
    @Composable
    fun AnimatedContentScope.ReadPassportMrzReadingScreen(navBackStackEntry: NavBackStackEntry) {
        PassportMRZReadingScreen(
            selfModifier,
            onResult = { _, info, _ ->
                mrzInfo = info
                passportFlowScope.launch(Dispatchers.Main) {
                    // The pause runs in passportFlowScope on Dispatchers.Main, so navigate is
                    // called on the main thread.
                    delay(1000)
                    navController.navigate(routes.passportNFCScan)
                }
            },
            onCheckFailure = { mrz ->
                mrzInfo = mrz
                navController.navigate(routes.passportEnterMRZ)
            },
            onEnterData = { navController.navigate(routes.passportEnterMRZ) },
            onBack = { navController.navigateUp() },
        )
    }
}
