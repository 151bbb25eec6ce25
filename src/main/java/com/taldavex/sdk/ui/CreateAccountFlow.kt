/*
 * Adds a nested navigation graph that collects a name, shows a creating screen for a fixed wait,
 * and then asks for notification permission before passing the name to onFinish. The name is held
 * in a file-level variable between the first and last screens, because the destinations share no
 * other state. The creating screen counts three one-second ticks and then navigates on. The
 * notification screen ends the flow in one of three ways: on tap when permission is already
 * granted, when the dialog is dismissed, or when a grant is seen during composition. Each path
 * pops the graph back past the name screen.
 */
package com.taldavex.sdk.ui

import android.Manifest
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.taldavex.ui.component.PermissionDialog
import com.taldavex.ui.component.getString
import com.taldavex.ui.component.icons.IcBellRinging
import com.taldavex.ui.component.icons.SelfIcons
import com.taldavex.ui.onboarding.CreateAccountCreating
import com.taldavex.ui.onboarding.CreateAccountEnterName
import com.taldavex.ui.onboarding.CreateAccountNotification
import com.taldavex.ui.resources.Res
import com.taldavex.ui.resources.self_permission_notification_message
import com.taldavex.ui.resources.self_permission_notification_title
import com.taldavex.ui.theme.SelfModifier
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses a plain Job and is not bound to any composable, so coroutines launched here outlive the
 * screen that started them.
 */
private val createAccountFlowScope = CoroutineScope(Job() + Dispatchers.IO)
/**
 * Holds the entered name until onFinish reads it. It is file-level, so every graph built by this
 * function shares it.
 */
private var nameValue = ""

@OptIn(ExperimentalPermissionsApi::class)
fun NavGraphBuilder.addCreateAccountRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    onFinish: (name: String, error: Exception?) -> Unit
) {

    // Its properties supply the three destination routes used below.
    val routes = CreateAccountRoute(route)

    // Because the start destination is the name screen, navigating to route opens that screen
    // first.
    navigation(
        startDestination = routes.createAccountEnterName,
        route = route
    ) {

        composable(routes.createAccountEnterName) {
            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
            // onNameEntered stores the name before navigating, so the notification screen can
            // later read it.
            CreateAccountEnterName(
                selfModifier = selfModifier,
                onBack = { navController.navigateUp() },
                onNameEntered = {
                    nameValue = it
                    navController.navigate(route = routes.createAccountCreating)
                }
            )
        }

        composable(routes.createAccountCreating) {
            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
            CreateAccountCreating(
                selfModifier = selfModifier,
                onBack = { navController.navigateUp() }
            )
            // remember keeps the count across recompositions of this destination. It starts again
            // at zero whenever the destination is entered anew.
            val timeoutTicks = remember { mutableIntStateOf(0) }
            val maxTimeoutTicks = 3
            // Waits one second per tick and moves on to the notification screen after the last tick
            LaunchedEffect(LocalLifecycleOwner.current) {
                // The check comes before the sleep. At counts 0, 1 and 2 the loop waits a second,
                // and at 3 it navigates, so the wait is about three seconds.
                while (true) {
                    if (timeoutTicks.intValue >= maxTimeoutTicks) {
                        withContext(Dispatchers.Main) {
                            navController.navigate(routes.createAccountNotification)
                        }
                        // break ends the effect, so this effect run navigates only once.
                        break
                    }
                    delay(1.seconds)
                    timeoutTicks.intValue += 1
                }
            }
        }

        composable(routes.createAccountNotification) {

            // Set when the request is tapped while permission is not granted, and cleared when the
            // dialog is dismissed.
            val showPermissionDialog = remember { mutableStateOf(false) }

            // Guards the granted branch at the end, which launches a new coroutine on every
            // composition while permission is granted, so that this branch calls onFinish only
            // once.
            val isCalled = remember { mutableStateOf(false) }

            // Tracks POST_NOTIFICATIONS status and triggers recomposition when it changes.
            val permissionState =
                rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS)

            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
            CreateAccountNotification(
                selfModifier = selfModifier,
                onBack = { navController.navigateUp() },
                onPermissionRequest = {
                    if (permissionState.status.isGranted) {
                        // inclusive = true also removes the name screen, so the whole flow leaves
                        // the back stack before onFinish gets the name with a null error.
                        navController.popBackStack(
                            route = routes.createAccountEnterName,
                            inclusive = true
                        )
                        onFinish.invoke(nameValue, null)
                    } else {
                        showPermissionDialog.value = true
                    }
                }
            )

            if (showPermissionDialog.value) {
                // onConfirm only launches the system request and leaves the dialog shown. A
                // resulting grant is handled by the granted check that follows.
                PermissionDialog(
                    selfModifier = selfModifier,
                    icon = SelfIcons.IcBellRinging,
                    title = getString(Res.string.self_permission_notification_title),
                    message = getString(Res.string.self_permission_notification_message),
                    onConfirm = {
                        permissionState.launchPermissionRequest()
                    },
                    onDismiss = {
                        showPermissionDialog.value = false
                        navController.popBackStack(
                            route = routes.createAccountEnterName,
                            inclusive = true
                        )
                        onFinish.invoke(nameValue, null)
                    }
                )
            }

            // This runs during composition. After a grant, each recomposition launches on Main
            // through the detached scope and pops the stack again, while isCalled limits onFinish
            // to the first run.
            if (permissionState.status.isGranted) {
                createAccountFlowScope.launch(Dispatchers.Main) {
                    navController.popBackStack(
                        route = routes.createAccountEnterName,
                        inclusive = true
                    )
                    if (!isCalled.value) {
                        onFinish.invoke(nameValue, null)
                        isCalled.value = true
                    }
                }
            }
        }
    }
}
