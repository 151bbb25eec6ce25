/*
 * Builds a nested navigation graph of four onboarding destinations under the caller's route. Each
 * destination draws a background in the primary background color and then its screen. The screen
 * gets two callbacks: the second moves forward to the next route, and the first calls navigateUp
 * or does nothing. The forward order is enter code, welcome, intro, thank you.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.taldavex.ui.onboarding.OnboardingEnterCode
import com.taldavex.ui.onboarding.OnboardingIntro
import com.taldavex.ui.onboarding.OnboardingThankYou
import com.taldavex.ui.onboarding.OnboardingWelcome
import com.taldavex.ui.theme.SelfModifier

fun NavGraphBuilder.addOnboardingRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier
) {
    // Navigating to the given route opens this graph at onboarding_enter_code.
    navigation(
        route = route,
        startDestination = "onboarding_enter_code"
    ) {
        composable("onboarding_enter_code") {
            ScreenBackground(
                selfModifier,
                selfModifier.color.backgroundPrimary
            )
            // The first callback is empty, so this screen's callbacks cannot leave the graph
            // backwards.
            OnboardingEnterCode(
                selfModifier,
                { },
                { navController.navigate("onboarding_welcome") }
            )
        }
        composable("onboarding_welcome") {
            ScreenBackground(
                selfModifier,
                selfModifier.color.backgroundPrimary
            )
            OnboardingWelcome(
                selfModifier,
                { },
                { navController.navigate("onboarding_intro") }
            )
        }
        composable("onboarding_intro") {
            ScreenBackground(
                selfModifier,
                selfModifier.color.backgroundPrimary
            )
            // Reached through the forward chain, navigateUp returns to onboarding_welcome.
            OnboardingIntro(
                selfModifier,
                { navController.navigateUp() },
                { navController.navigate("onboarding_thankyou") }
            )
        }
        composable("onboarding_thankyou") {
            ScreenBackground(
                selfModifier,
                selfModifier.color.backgroundPrimary
            )
            // The second callback is empty, so the forward chain ends here.
            OnboardingThankYou(
                selfModifier,
                { navController.navigateUp() },
                { }
            )
        }
    }
}
