/*
 * Shows the passport MRZ capture intro and only moves on to MRZ capture once the camera permission
 * is granted. Continue navigates straight away when permission is already held. Otherwise it opens
 * an explanation dialog. Confirming that dialog starts the system request and arms a remembered
 * flag. A later recomposition that sees both the grant and the flag then navigates exactly once.
 */
package com.taldavex.sdk.ui

import android.Manifest
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.taldavex.ui.component.PermissionDialog
import com.taldavex.ui.component.getString
import com.taldavex.ui.component.icons.IcCamera
import com.taldavex.ui.component.icons.SelfIcons
import com.taldavex.ui.document.PassportCaptureMRZIntro
import com.taldavex.ui.resources.Res
import com.taldavex.ui.resources.self_permission_camera_message
import com.taldavex.ui.resources.self_permission_camera_title
import com.taldavex.ui.theme.SelfModifier

/**
 * Holds the theme modifier, nav controller and route set that the composable below uses for
 * drawing and navigation.
 */
class ReadPassportCameraPermissionScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: PassportRoute,
) {
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    fun AnimatedContentScope.ReadPassportCameraPermissionScreen(navBackStackEntry: NavBackStackEntry) {
        // Changes in permission status recompose this function, which lets the grant check at the
        // end run after the system prompt returns.
        val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)
        // Controls whether the dialog is shown; remember keeps the value across recompositions.
        var showPermissionDialog: MutableState<Boolean> = remember { mutableStateOf(value = false) }
        // Set to true only from the dialog's confirm action, so a grant alone never causes
        // navigation from this screen.
        val shouldNavigate: MutableState<Boolean> = remember { mutableStateOf(value = false) }

        val backgroundPrimary = selfModifier.color.backgroundPrimary
        ScreenBackground(
            selfModifier,
            backgroundPrimary,
        )

        PassportCaptureMRZIntro(
            selfModifier = selfModifier,
            onBack = {
                navController.navigateUp()
            },
            onContinue = {
                if (cameraPermissionState.status.isGranted.not()) {
                    // Without permission, the explanation dialog appears first instead of
                    // requesting directly.
                    showPermissionDialog.value = true
                } else {
                    navController.navigate(routes.passportCaptureMRZ)
                }
            },
        )
        // PERMISSION DIALOG
        if (showPermissionDialog.value) {
            // Confirm hides the dialog, launches the request and arms the flag. If the user
            // denies, the flag stays true, so a grant seen in a later recomposition still
            // navigates.
            PermissionDialog(
                selfModifier = selfModifier,
                icon = SelfIcons.IcCamera,
                title = getString(Res.string.self_permission_camera_title),
                message = getString(Res.string.self_permission_camera_message),
                onConfirm = {
                    showPermissionDialog.value = false
                    cameraPermissionState.launchPermissionRequest()
                    shouldNavigate.value = true
                },
                onDismiss = { showPermissionDialog.value = false },
            )
        }

        // Navigate once the permission requested from the dialog has been granted
        if (cameraPermissionState.status.isGranted && shouldNavigate.value) {
            // Cleared before navigating so the next recomposition, where status is still granted,
            // does not navigate a second time.
            shouldNavigate.value = false
            navController.navigate(routes.passportCaptureMRZ)
        }
    }
}
