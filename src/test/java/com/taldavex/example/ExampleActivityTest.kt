/*
 * Starts ExampleActivity under Robolectric and checks that its account is not yet registered and
 * that clicking the onboarding button opens a flow that replaces it.
 */
package com.taldavex.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    /**
     * An empty compose rule is used because Robolectric builds the activity, not the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun hostBuildsAnAccountAndOpensAFlow() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        assertFalse(activity.account.registered())
        compose.onNodeWithText("onboarding").performClick()
        compose.onNodeWithText("onboarding").assertDoesNotExist()
    }
}
