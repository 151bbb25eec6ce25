/*
 * Builds an account stored in an "account" folder under the app's files directory, then shows a
 * home list of four route names. Tapping a name navigates to that SDK flow, and the completion
 * callbacks of the create-account, liveness and document flows pop back to home.
 */
package com.taldavex.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.taldavex.common.Environment
import com.taldavex.sdk.models.Account
import com.taldavex.sdk.ui.addCreateAccountRoute
import com.taldavex.sdk.ui.addDocumentVerificationRoute
import com.taldavex.sdk.ui.addLivenessCheckRoute
import com.taldavex.sdk.ui.addOnboardingRoute
import com.taldavex.ui.theme.SelfModifier
import java.io.File

/** A host app: builds an Account and adds the SDK's flows to its own NavHost. */
class ExampleActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent, so the lambdas below only read it once it is built;
     * reading it earlier throws.
     */
    lateinit var account: Account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mkdirs returns false when the folder already exists, and the result is ignored.
        val storage = File(filesDir, "account").apply { mkdirs() }
        account = Account.Builder()
            .setContext(applicationContext)
            .setEnvironment(Environment.development)
            .setSandbox(true)
            .setStoragePath(storage.absolutePath)
            .build()
        // One instance is passed to all four routes, so they share it.
        val selfModifier = SelfModifier()
        setContent {
            val navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") {
                    Column {
                        // Each label is also the route it navigates to, so these strings must
                        // match the route names registered below.
                        listOf("onboarding", "createAccount", "liveness", "document").forEach { flow ->
                            BasicText(flow, Modifier.clickable { navController.navigate(flow) })
                        }
                    }
                }
                addOnboardingRoute(navController, "onboarding", selfModifier)
                // popBackStack with inclusive false returns to home and keeps home on the stack.
                addCreateAccountRoute(navController, "createAccount", selfModifier) { _, _ ->
                    navController.popBackStack("home", false)
                }
                // Passed as a lambda, so the route reads the field when it calls it, not when the
                // graph is built.
                addLivenessCheckRoute(navController, "liveness", selfModifier, { account }, true) { _, _ ->
                    navController.popBackStack("home", false)
                }
                addDocumentVerificationRoute(navController, "document", selfModifier, { account }, { false }) {
                    navController.popBackStack("home", false)
                }
            }
        }
    }
}
