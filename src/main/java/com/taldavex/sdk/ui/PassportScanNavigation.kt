package com.taldavex.sdk.ui

import androidx.navigation.NavController

/**
 * Navigates to the passport verification screen.
 */
class PassportScanNavigation(private val navController: NavController) {
    /**
     * No switch to Dispatchers.Main here; it runs on the caller's dispatcher.
     */
    suspend operator fun invoke() {
        navController.navigate("passport_verification")
    }
}
