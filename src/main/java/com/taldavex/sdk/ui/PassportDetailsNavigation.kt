/*
 * Sends the given NavController to the passport details route taken from the supplied route set.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController

internal fun navigateToPassportDetails(
    navController: NavController,
    routes: PassportRoute,
) {
    navController.navigate(routes.passportDetails)
}
