/*
 * Runs an account-restore flow as a nested navigation graph: the intro signs in and checks for a
 * backup, the selfie intro gets camera permission, a liveness screen captures an image, and the
 * progress screen hands that image to onRestore, which leads to a welcome or failed screen. The
 * caller's callbacks do the sign-in, the check and the restore, and each reports back through a
 * Boolean continuation that picks the next destination. onFinish closes the flow with null on
 * success, or with an exception on cancel, on a missing backup or when retries run out. Two
 * top-level vars carry state between destinations: the retry budget and the selfie bytes, which
 * the liveness screen must store before the progress screen reads them.
 */
package com.taldavex.sdk.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.taldavex.common.exception.BackupNotFoundException
import com.taldavex.common.exception.SelfException
import com.taldavex.ui.backup.RestoreFailed
import com.taldavex.ui.backup.RestoreIntro
import com.taldavex.ui.backup.RestoreProgress
import com.taldavex.ui.backup.RestoreSelfieIntro
import com.taldavex.ui.backup.RestoreWelcome
import com.taldavex.ui.component.PermissionDialog
import com.taldavex.ui.component.VerticalDialogWithIcon
import com.taldavex.ui.component.getString
import com.taldavex.ui.component.icons.SelfIcons
import com.taldavex.ui.component.icons.IcBellRinging
import com.taldavex.ui.component.icons.IcCamera
import com.taldavex.ui.component.icons.IcFailed
import com.taldavex.ui.resources.Res
import com.taldavex.ui.resources.self_button_cancel
import com.taldavex.ui.resources.self_button_try_again
import com.taldavex.ui.resources.self_permission_camera_message
import com.taldavex.ui.resources.self_permission_camera_title
import com.taldavex.ui.resources.self_permission_notification_message
import com.taldavex.ui.resources.self_permission_notification_title
import com.taldavex.ui.resources.self_restore_not_found
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Top-level, so it is shared by every use of this graph in the process, and only the failed screen
 * reads and decrements it. Starting at 2, the first failure retries and leaves 1, the second
 * retries and leaves 0, and the third ends the flow with an exception, so the user gets two
 * retries.
 */
private var retry = 2


/**
 * Starts empty, and the liveness screen's onResult fills it. The progress screen passes whatever
 * it holds to onRestore, so that screen must be reached through the selfie step.
 */
private var restoreSelfieImage = ByteArray(0)

/**
 * onSignIn gets the awaitMilestone flag and a success continuation, onCheck reports whether a
 * backup exists, and onRestore gets the selfie bytes and reports whether the restore succeeded.
 */
@OptIn(ExperimentalPermissionsApi::class)
fun NavGraphBuilder.addRestoreRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    onSignIn: (Boolean, (Boolean) -> Unit) -> Unit,
    onCheck: ((Boolean) -> Unit) -> Unit,
    onRestore: (ByteArray, (Boolean) -> Unit) -> Unit,
    onFinish: (Exception?) -> Unit
) {
    val routes = RestoreRoute(route)
    // Every destination sits inside this nested graph, which starts at the intro. popBackStack to
    // restoreIntro with inclusive true therefore clears the flow's screens before onFinish is
    // called.
    navigation(
        route = route,
        startDestination = routes.restoreIntro
    ) {
        composable(route = routes.restoreIntro) {
            // remember keeps the dialog flag for as long as this back-stack entry is composed.
            val isNotFoundDialogOpen = remember { mutableStateOf(false) }
            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

            RestoreIntro(selfModifier = selfModifier, onClose = {
                navController.popBackStack()

                onFinish(Exception("user cancel"))

            }) {
                // The first attempt uses the default awaitMilestone of false, and only the retry
                // from the not-found dialog passes true.
                signIn(
                    onSignIn,
                    onCheck,
                    navController,
                    routes,
                    isNotFoundDialogOpen
                )
            }

            // Enabled intercept of system back, so leaving by back reports a cancel to onFinish in
            // the same way as the close button.
            BackHandler(true) {
                navController.popBackStack()
                onFinish(Exception("user cancel"))
            }

            // Opened by signIn when the backup check returns false. Try again closes the dialog
            // and signs in again, and cancel ends the flow with BackupNotFoundException.
            if (isNotFoundDialogOpen.value) {
                VerticalDialogWithIcon(
                    selfModifier = selfModifier,
                    icon = SelfIcons.IcFailed,
                    title = getString(Res.string.self_restore_not_found),
                    primaryLabel = getString(Res.string.self_button_try_again),
                    secondaryLabel = getString(Res.string.self_button_cancel),
                    onPrimaryClick = {
                        isNotFoundDialogOpen.value = false
                        signIn(
                            onSignIn,
                            onCheck,
                            navController,
                            routes,
                            isNotFoundDialogOpen,
                            true
                        )
                    },
                    onSecondaryClick = {
                        isNotFoundDialogOpen.value = false
                        navController.popBackStack()
                        onFinish(BackupNotFoundException("Not found backup"))
                    }
                )
            }
        }

        composable(route = routes.restoreSelfieIntro) {
            val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
            val isCameraOpen = remember { mutableStateOf(false) }
            val isAllowedPermission = remember { mutableStateOf(false) }

            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
            RestoreSelfieIntro(selfModifier = selfModifier, onClose = {
                navController.popBackStack()
            }, onStart = {
                if (!cameraPermission.status.isGranted) {
                    // Without the permission, an explanation dialog is shown first instead of
                    // requesting it straight away. With the permission already granted, the screen
                    // navigates directly.
                    isCameraOpen.value = true
                } else {
                    navController.navigate(routes.restoreSelfie)
                }
            })

            if (isCameraOpen.value) {
                PermissionDialog(
                    selfModifier = selfModifier,
                    icon = SelfIcons.IcCamera,
                    title = getString(Res.string.self_permission_camera_title),
                    message = getString(Res.string.self_permission_camera_message),
                    onConfirm = {
                        isCameraOpen.value = false
                        cameraPermission.launchPermissionRequest()
                        isAllowedPermission.value = true
                    },
                    onDismiss = {
                        isCameraOpen.value = false
                    }
                )
            }

            // isAllowedPermission records that the request came from this dialog. Once the granted
            // status triggers a recomposition, the flag is cleared before navigating so that later
            // recompositions do not navigate again. If the user denies, the flag stays set but
            // nothing happens.
            if (cameraPermission.status.isGranted && isAllowedPermission.value) {
                isAllowedPermission.value = false
                navController.navigate(routes.restoreSelfie)
            }
        }

        composable(route = routes.restoreSelfie) {
            // The second result value is ignored here, and only the image is kept for the restore.
            LivenessCheckScreen(
                selfModifier = selfModifier,
                withCredential = false,
                onResult = { image, _ ->
                    restoreSelfieImage = image
                    navController.navigate(routes.restoreProgress)
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(route = routes.restoreProgress) {
            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

            // The close action is empty, so this screen offers no way out while the restore runs.
            RestoreProgress(selfModifier = selfModifier, onClose = {})
            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on the lifecycle owner, so onRestore starts once when the screen enters
            // composition and not on every recomposition. Its continuation navigates to welcome on
            // true and to failed on false.
            LaunchedEffect(lifecycleOwner) {
                onRestore(restoreSelfieImage) { isToSignIn ->
                    if (isToSignIn) {
                        navController.navigate(routes.restoreWelcome)
                    } else {
                        navController.navigate(routes.restoreFailed)
                    }
                }
            }
        }

        composable(route = routes.restoreFailed) {
            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
            RestoreFailed(selfModifier = selfModifier, retry = retry, onRetry = {
                if (retry <= 0) {
                    // Inclusive pop removes the intro as well, which ends the flow before onFinish
                    // reports the exhausted retries.
                    navController.popBackStack(routes.restoreIntro, true)
                    onFinish(SelfException("Retry exceeds the limit."))
                } else {
                    // Non-inclusive pop leaves the intro on top, so the user starts again from
                    // sign-in with one retry fewer.
                    navController.popBackStack(routes.restoreIntro, false)
                    retry--
                }
            })
        }

        composable(route = routes.restoreWelcome) {
            val isPermissionDialogOpen = remember { mutableStateOf(false) }
            val isAllowedPermission = remember { mutableStateOf(false) }
            // Guards onFinish so that it runs only once, even though the grant check below can
            // fire on several recompositions.
            val isCalled = remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            val permissionState =
                rememberPermissionState(permission = Manifest.permission.POST_NOTIFICATIONS)

            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

            RestoreWelcome(
                selfModifier = selfModifier,
                onClose = { navController.popBackStack() },
                onStart = {
                    if (permissionState.status.isGranted) {
                        // When notifications are already allowed, the flow finishes at once with
                        // success.
                        navController.popBackStack(routes.restoreIntro, true)
                        onFinish(null)
                    } else {
                        isPermissionDialogOpen.value = true
                    }
                }
            )

            if (isPermissionDialogOpen.value) {
                PermissionDialog(
                    selfModifier = selfModifier,
                    icon = SelfIcons.IcBellRinging,
                    title = getString(Res.string.self_permission_notification_title),
                    message = getString(Res.string.self_permission_notification_message),
                    onConfirm = {
                        permissionState.launchPermissionRequest()
                        isAllowedPermission.value = true
                    },
                    onDismiss = {
                        isPermissionDialogOpen.value = false
                        navController.popBackStack(routes.restoreIntro, true)
                        onFinish(null)
                    }
                )
            }

            if (permissionState.status.isGranted && isAllowedPermission.value) {
                // Each recomposition while granted can launch a new coroutine, and isCalled makes
                // only the first of them pop the flow and call onFinish.
                scope.launch(Dispatchers.Main) {
                    if (!isCalled.value) {
                        navController.popBackStack(routes.restoreIntro, true)
                        onFinish(null)
                        isCalled.value = true
                    }
                }
            }
        }
    }
}

// Signs in, then checks for a backup; opens the not-found dialog when the check fails.
private fun signIn(
    onSignIn: (Boolean, (Boolean) -> Unit) -> Unit,
    onCheck: ((Boolean) -> Unit) -> Unit,
    navController: NavController,
    route: RestoreRoute,
    isNotFoundDialogOpen: MutableState<Boolean>,
    awaitMilestone: Boolean = false
) {
    // A false sign-in result does nothing: no dialog opens and the user stays on the intro screen.
    onSignIn(awaitMilestone) {
        if (it) {
            // The backup check runs only after sign-in succeeds, and its result chooses between
            // the selfie intro and the not-found dialog.
            onCheck {
                if (it) {
                    navController.navigate(route.restoreSelfieIntro)
                } else {
                    isNotFoundDialogOpen.value = true
                }
            }
        }
    }
}
