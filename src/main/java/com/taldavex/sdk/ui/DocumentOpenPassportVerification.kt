/*
 * A suspending inline helper that navigates the given controller to the passport verification
 * route.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController

internal suspend inline fun openPassportVerification(
    navController: NavController,
    routes: DocumentRoute,
) {
    navController.navigate(routes.passportVerification)
}
