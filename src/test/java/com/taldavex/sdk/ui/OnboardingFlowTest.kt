package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.taldavex.ui.theme.SelfModifier
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks the onboarding route's screen order by tapping onNext from Enter your code through
 * Welcome and How it works to Thank you, then onBack twice to Welcome. Each step asserts the title
 * shown, so a screen that is skipped or out of order fails at that step.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun click(label: String) = compose.onNodeWithText(label).performClick()
    private fun shows(title: String) = compose.onNodeWithText(title).assertIsDisplayed()

    @Test
    fun goesFromEnterCodeToThankYouAndBack() {
        compose.setContent {
            val navController = rememberNavController()
            NavHost(navController, startDestination = "onboarding") {
                addOnboardingRoute(navController, "onboarding", SelfModifier())
            }
        }
        shows("Enter your code")
        click("onNext")
        shows("Welcome")
        click("onNext")
        shows("How it works")
        click("onNext")
        shows("Thank you")
        // onBack must go back one screen at a time, not return to the start.
        click("onBack")
        shows("How it works")
        click("onBack")
        shows("Welcome")
    }
}
