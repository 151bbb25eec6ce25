package com.taldavex.sdk.ui

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.foundation.text.BasicText
import androidx.test.core.app.ApplicationProvider
import com.taldavex.ui.theme.SelfModifier
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives the create-account route over a home screen. enterName composes it, types a name and
 * moves the test clock past the creating screen. Each test then checks that the finish callback
 * got the name with no error exactly once and that home is shown again. One test grants
 * notifications first; the other leaves them ungranted and dismisses the notification dialog, and
 * both must end the same way.
 */
@RunWith(RobolectricTestRunner::class)
class CreateAccountFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    /**
     * Every call of the route's finish callback, as name and error, so a second call shows up as a
     * second entry.
     */
    private val finished = mutableListOf<Pair<String, Exception?>>()

    private fun click(label: String) = compose.onNodeWithText(label).performClick()

    // Starts the flow over a home screen, enters the name and waits out the creating screen.
    private fun enterName(name: String) {
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                addCreateAccountRoute(navController, "account", SelfModifier()) { n, e -> finished += n to e }
            }
        }
        compose.runOnUiThread { navController.navigate("account") }
        compose.onNodeWithText("Enter your name").assertIsDisplayed()
        compose.onNodeWithContentDescription("name").performTextInput(name)
        click("onNameEntered")
        compose.onNodeWithText("Creating your account").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(2_000)
        // Still shown after 2 000 ms of test clock, so the screen must last longer than that; the
        // next 2 000 ms, 4 000 in all, is expected to end it.
        compose.onNodeWithText("Creating your account").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
    }

    @Test
    fun finishesWithTheNameOnceNotificationsAreAllowed() {
        // Granted before the flow starts, so this path is expected to finish without any
        // notification prompt.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        enterName("Alice")
        // Waits because finishing may come after the clock steps taken in enterName.
        compose.waitUntil { finished.isNotEmpty() }
        compose.waitForIdle()
        // Comparing the whole list checks both the name and that finish was called only once.
        assertEquals(listOf("Alice" to null), finished)
        compose.onNodeWithText("home").assertIsDisplayed()
    }

    @Test
    fun dismissingTheNotificationDialogStillFinishesWithTheName() {
        // Without the grant, the flow shows the notification prompt before it finishes.
        enterName("Bob")
        compose.onNodeWithText("Turn on notifications").assertIsDisplayed()
        click("onPermissionRequest")
        compose.onNodeWithText("Notifications").assertIsDisplayed()
        click("onDismiss")
        compose.waitForIdle()
        // Dismissing the dialog must still call finish once, with the name and no error.
        assertEquals(listOf("Bob" to null), finished)
        compose.onNodeWithText("home").assertIsDisplayed()
    }
}
