/*
 * Builds a nested navigation graph for a face liveness check with four destinations: an intro
 * screen that asks for camera permission, a camera screen that runs the detector, a checking
 * screen that sends the captured selfie to the account for verification, and a failure screen with
 * a limited number of retries. The destinations share file-level mutable state. The intro sets the
 * progress step and request id, the camera screen stores the selfie bytes, and the failure screen
 * counts retries; later screens read these values. Exits from the flow report through onFinish,
 * which gets empty bytes and an empty list when no credential was obtained.
 */
package com.taldavex.sdk.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.models.Account
import com.taldavex.sdk.models.Credential
import com.taldavex.ui.component.PermissionDialog
import com.taldavex.ui.component.WindowEdgeToEdge
import com.taldavex.ui.component.getString
import com.taldavex.ui.component.icons.IcCamera
import com.taldavex.ui.component.icons.SelfIcons
import com.taldavex.ui.liveness.LivenessCheckFailed
import com.taldavex.ui.liveness.LivenessCheckIntro
import com.taldavex.ui.liveness.LivenessCheckOverlay
import com.taldavex.ui.liveness.LivenessChecking
import com.taldavex.ui.liveness.LivenessOverlayChallenge
import com.taldavex.ui.liveness.LivenessOverlayStatus
import com.taldavex.ui.resources.Res
import com.taldavex.ui.resources.self_permission_camera_message
import com.taldavex.ui.resources.self_permission_camera_title
import com.taldavex.ui.theme.SelfModifier
import app.liveness.FaceLivenessDetector
import app.liveness.ChallengeType
import app.liveness.FailureReason
import app.liveness.LivenessStatus
import app.camera.CameraPreview
import app.camera.GraphicOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hosts the camera preview and face overlay inside the liveness overlay. It starts the detector
 * once both views exist, copies detector callbacks into Compose state, and stops and releases the
 * detector and camera when it leaves composition.
 */
@Composable
internal fun LivenessCheckScreen(
    selfModifier: SelfModifier,
    withCredential: Boolean,
    onResult: (ByteArray, List<Credential>) -> Unit,
    onBack: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Not wrapped in remember, so each recomposition builds a new detector. The two effects below
    // keep the instance from the composition they started in, because they restart only when
    // lifecycleOwner changes.
    val livenessCheck = FaceLivenessDetector()

    // These are plain locals, not state. The AndroidView factories fill them and the
    // LaunchedEffect reads them. If either is still null when the effect runs, the detector is
    // never started.
    var cameraView: CameraPreview? = null
    var graphicOverlay: GraphicOverlay? = null

    var status by remember { mutableStateOf(LivenessStatus.Info) }
    var challenge by remember { mutableStateOf<ChallengeType?>(ChallengeType.None) }
    var failureReason by remember { mutableStateOf<FailureReason?>(null) }
    var displayLoading by remember { mutableStateOf(false) }

    // full screen
    WindowEdgeToEdge()

    LivenessCheckOverlay(
        selfModifier = selfModifier,
        challenge = when (challenge) {
            // A null challenge is drawn the same as ChallengeType.None.
            null -> LivenessOverlayChallenge.None
            ChallengeType.None -> LivenessOverlayChallenge.None
            ChallengeType.Done -> LivenessOverlayChallenge.Done
            ChallengeType.Smile -> LivenessOverlayChallenge.Smile
            ChallengeType.Blink -> LivenessOverlayChallenge.Blink
            ChallengeType.TurnLeft -> LivenessOverlayChallenge.TurnLeft
            ChallengeType.TurnRight -> LivenessOverlayChallenge.TurnRight
            ChallengeType.LookUp -> LivenessOverlayChallenge.LookUp
            ChallengeType.LookDown -> LivenessOverlayChallenge.LookDown
        },
        status = when (status) {
            // The detector's Info status shows as the overlay's normal look, and Failure shows as
            // Error.
            LivenessStatus.Info -> LivenessOverlayStatus.Normal
            LivenessStatus.Success -> LivenessOverlayStatus.Success
            LivenessStatus.Failure -> LivenessOverlayStatus.Error
        },
        loading = displayLoading,
        content = {
            // Camera view
            AndroidView(
                factory = { context ->
                    CameraPreview(context).apply {
                        // Publishes the created preview so the launch effect can hand it to the
                        // detector as sourcePreview.
                        cameraView = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Face detection graphics view
            AndroidView(
                factory = { context ->
                    GraphicOverlay(context).apply {
                        graphicOverlay = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        },
        onBack = onBack
    )

    // Keyed on lifecycleOwner, so the detector is started once per owner and not on each
    // recomposition.
    LaunchedEffect(lifecycleOwner) {
        val view = graphicOverlay
        val camera = cameraView
        if (view != null && camera != null) {
            // Each callback writes remembered state, which recomposes the overlay with the new
            // challenge, status or loading flag. The detector's final image and credentials go
            // straight to the caller's onResult.
            livenessCheck.start(
                context = context,
                overlay = view,
                sourcePreview = camera,
                onStatusUpdated = {
                    SelfSDK.logDebug("status: $it")
                    status = it.status
                },
                onChallengeChanged = {
                    SelfSDK.logDebug("challenge: $it")
                    challenge = it
                    failureReason = null
                    if (withCredential && it == ChallengeType.Done) {
                        // The spinner appears only when credentials are requested. For example,
                        // with withCredential false, reaching Done never sets displayLoading.
                        SelfSDK.logDebug("display loading indicator")
                        displayLoading = true
                    }
                },
                onError = { failureReason = it },
                onResult = { image, credentials ->
                    SelfSDK.logDebug("credentials size: ${credentials.size}")
                    onResult(image, credentials)
                },
            )

            // Called after start, in this order: the challenge order is shuffled, then the timer
            // is started with the given arguments.
            livenessCheck.shuffleChallenges()
            livenessCheck.startTimeoutTimer(1000, null)
        }
    }

    // On leaving composition, the processor is marked not running and reset before the timer is
    // stopped. The camera sources are stopped and released last.
    DisposableEffect(lifecycleOwner) {
        onDispose {
            livenessCheck.processor?.running = false
            livenessCheck.processor?.reset()
            livenessCheck.stopTimer()
            livenessCheck.sourcePreview?._source?.stop()
            livenessCheck.sourcePreview?.release()
            livenessCheck.cameraView?.stop()
            livenessCheck.cameraView?.release()
        }
    }
}

/**
 * Progress step shown on the liveness screens.
 */
private var progressStep = 5

/**
 * Shared by every use of this graph in the process. The failed screen lowers it by one each time
 * it is entered, and only an exhausted onRetry sets it back to 3.
 */
private var retry = 3

/**
 * Read from the graph's requestId argument on the intro screen and sent with the selfie as the
 * "requestId" property.
 */
private var requestId = ""

/**
 * Carries the captured selfie from the camera destination to the checking destination, which
 * verifies it.
 */
private var livenessSelfieImage = byteArrayOf()

/**
 * The result is the list returned by Account.verifySelfieImage. The checking screen treats an
 * empty list as a failed check.
 */
private suspend fun verifyLivenessImage(
    account: Account,
    selfie: ByteArray,
    properties: Map<String, String>
): List<Credential> {
    return account.verifySelfieImage(selfie, properties)
}

/**
 * Adds the Liveness Check navigation routes to this [NavGraphBuilder].
 *
 * @param navController The [NavController] to register the routes with.
 * @param route The base route for the liveness check feature.
 * @param selfModifier The [SelfModifier] used to style all screens.
 * @param onFinish Callback invoked when the liveness check is completed or cancelled.
 *                 Receives the selfie image bytes and a list of verified credentials.
 */
@OptIn(ExperimentalPermissionsApi::class)
public fun NavGraphBuilder.addLivenessCheckRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    account: () -> Account,
    withCredential: Boolean,
    onFinish: ((ByteArray, List<Credential>) -> Unit)? = null,
) {
    // Supplies the intro, check, checking and failed destination names used below.
    val routes = LivenessRoute(route)
    // The graph route takes optional query arguments: step, an Int that defaults to 5, and
    // requestId, a String that defaults to empty.
    navigation(
        route = "$route?step={step}&requestId={requestId}",
        startDestination = routes.intro,
        arguments = listOf(
            navArgument("step") { 
                type = NavType.IntType
                defaultValue = 5
            },
            navArgument("requestId") { 
                type = NavType.StringType
                defaultValue = ""
            },
        )
    ) {
        // Destination names here come from routes, so the graph arguments are read from this
        // entry's bundle.
        composable(routes.intro) { entry ->
            var permissionDialog by remember { mutableStateOf(false) }
            // Marks that a permission request was launched from the dialog, so a grant that
            // arrives later triggers the move to the camera screen.
            var callbackPending by remember { mutableStateOf(false) }
            // Runs on every composition of the intro. For example, "$route?step=3" sets
            // progressStep to 3, and a missing bundle falls back to 5.
            progressStep = entry.arguments?.getInt("step") ?: 5
            requestId = entry.arguments?.getString("requestId") ?: ""

            val cameraPermission = rememberPermissionState(
                permission = Manifest.permission.CAMERA
            )

            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

            LivenessCheckIntro(
                selfModifier = selfModifier,
                progress = progressStep,
                onSkip = remember(onFinish) {
                    {
                        onFinish?.invoke(byteArrayOf(), listOf())
                    }
                },
                onStart = remember(cameraPermission, navController, routes) {
                    {
                        // When permission is missing, the explanatory dialog is shown first
                        // instead of requesting the permission directly.
                        if (!cameraPermission.status.isGranted) {
                            permissionDialog = true
                        } else {
                            navController.navigate(routes.check)
                        }
                    }
                },
            )

            // Permission dialog
            if (permissionDialog) {
                PermissionDialog(
                    selfModifier = selfModifier,
                    icon = SelfIcons.IcCamera,
                    title = getString(Res.string.self_permission_camera_title),
                    message = getString(Res.string.self_permission_camera_message),
                    onConfirm = {
                        permissionDialog = false
                        cameraPermission.launchPermissionRequest()
                        callbackPending = true
                    },
                    onDismiss = {
                        permissionDialog = false
                    }
                )
            }

            // Handle the permission result
            if (cameraPermission.status.isGranted && callbackPending) {
                // The flag is cleared before navigating, so a later recomposition with permission
                // still granted does not navigate to the camera screen a second time.
                callbackPending = false
                navController.navigate(routes.check)
            }

            // System back on the intro ends the flow with an empty result.
            BackHandler(onBack = remember(onFinish) {
                {
                    onFinish?.invoke(byteArrayOf(), listOf())
                }
            })
        }

        composable(routes.check) {
            // Credentials reported by the detector are dropped here. Only the image is kept, and
            // the checking screen verifies it.
            val onResult = remember(navController, routes) {
                { images: ByteArray, _: List<Credential> ->
                    livenessSelfieImage = images
                    navController.navigate(routes.checking)
                }
            }
            val onBack: () -> Unit = remember(navController) {
                {
                    // Back from the camera screen pops to the intro and does not end the flow.
                    navController.popBackStack()
                }
            }

            LivenessCheckScreen(
                selfModifier = selfModifier,
                withCredential = withCredential,
                onResult = onResult,
                onBack = onBack,
            )
        }

        composable(routes.checking) { 
            val lifecycleOwner = LocalLifecycleOwner.current

            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

            LivenessChecking(
                selfModifier = selfModifier,
                progress = progressStep,
                onCancel = remember(navController, onFinish) {
                    {
                        // Cancel leaves the checking screen and then reports an empty result to
                        // the caller.
                        navController.navigateUp()
                        onFinish?.invoke(byteArrayOf(), listOf())
                    }
                },
            )

            // verify the selfie image
            LaunchedEffect(lifecycleOwner) {
                // The verification call runs on the IO dispatcher. Navigation and onFinish are
                // switched back to Main.
                withContext(Dispatchers.IO) {
                    try {
                        // account() is evaluated here, at verification time. It receives the
                        // selfie stored by the camera screen and the request id read on the intro.
                        val credentials = verifyLivenessImage(account(), livenessSelfieImage, mapOf("requestId" to requestId))
                        withContext(Dispatchers.Main) {
                            // A non-empty list finishes the flow with the selfie and credentials.
                            // An empty list is handled like an error.
                            if (credentials.isNotEmpty()) {
                                onFinish?.invoke(livenessSelfieImage, credentials)
                            } else {
                                navController.navigate(routes.failed)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception is only logged as a stack trace, and the user is sent to
                        // the failed screen.
                        SelfSDK.logDebug(e.stackTraceToString())
                        withContext(Dispatchers.Main) {
                            navController.navigate(routes.failed)
                        }
                    }
                }
            }
        }

        composable(routes.failed) {
            // The remember makes the decrement happen once per entry into this destination, not on
            // each recomposition. Starting from 3, successive failures show 2, 1 and then 0.
            val retries = remember { --retry }

            ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

            LivenessCheckFailed(
                selfModifier = selfModifier,
                progress = progressStep,
                retries = retries,
                onBack = remember(onFinish) {
                    {
                        onFinish?.invoke(byteArrayOf(), listOf())
                    }
                },
                onRetry = remember(onFinish, navController, routes) {
                    {
                        // The shared counter is read at tap time. At zero or below it goes back to
                        // 3 and the flow ends empty. Otherwise the back stack pops to the intro,
                        // keeping the intro on the stack, for another attempt.
                        if (retry <= 0) {
                            retry = 3
                            onFinish?.invoke(byteArrayOf(), listOf())
                        } else {
                            navController.popBackStack(routes.intro, inclusive = false)
                        }
                    }
                },
            )
        }
    }
}
