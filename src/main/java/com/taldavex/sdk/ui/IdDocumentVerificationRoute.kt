/*
 * Shows the ID-document verification screen and submits the captured document for checking while
 * the screen is resumed. A remembered failure flag is shown as the screen's error state. Retry
 * clears that flag and calls verify again, and cancel navigates to the verifying route. verify
 * sends the images and MRZ text on the IO dispatcher and moves to the success screen on the main
 * dispatcher.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.sdk.models.Account
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.DocumentVerification
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class IdDocumentVerificationRoute(
    private val selfModifier: SelfModifier,
    private val account: () -> Account,
    private val navController: NavController,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WindowBarColor(
            selfModifier.color.backgroundPrimary,
            selfModifier.color.backgroundPrimary
        )
        val lifecycleOwner = LocalLifecycleOwner.current
        // Remembered so it survives recomposition. The failure callback in verify sets it to true,
        // and onRetry resets it to false before resubmitting.
        val verificationFailed = remember { mutableStateOf(false) }
        DocumentVerification(
            selfModifier = selfModifier,
            isError = verificationFailed.value,
            onChatSupport = {},
            onRetry = {
                verificationFailed.value = false
                verify(account, navController, routes, verificationFailed)
            },
            onCancel = {
                navController.navigate(routes.documentVerifying)
            }
        )

        // Remembered outside the lifecycle block, so the tick count carries over when
        // repeatOnLifecycle restarts the call.
        val timeoutTicks = remember {  mutableIntStateOf(0) }

        LaunchedEffect(lifecycleOwner) {
            // Runs verify every time the screen reaches RESUMED, so returning from the background
            // submits the document again; timeoutTicks counts the seconds towards the timeout.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED and
                // starts it fresh on the next resume. The LaunchedEffect restarts only if
                // lifecycleOwner changes.
                verifyIdDocumentWithTimeout(account, navController, routes, verificationFailed, timeoutTicks)
            }
        }

        // Keyed on lifecycleOwner like the launched effect, so its cleanup runs when the owner
        // changes or this route leaves composition.
        DisposableEffect(lifecycleOwner) {
            IdDocumentVerificationDisposable()
        }
    }
}

    internal fun verify (
        account: () -> Account,
        navController: NavController,
        routes: DocumentRoute,
        verificationFailed: MutableState<Boolean>
    ) {
        // When passport is null nothing is submitted and the error flag is not set, so the screen
        // stays as it is.
        if (passport != null) {
            documentFlowScope.launch(Dispatchers.IO) {
                verifyDocument(
                    account(),
                    frontImage,
                    backImage,
                    selfieImage,
                    mrzInfo?.toString() ?: ""
                ) { e ->
                    if (e == null) {
                        // The callback arrives from work started on IO, and navigation is switched
                        // to the main dispatcher before openDocumentSuccess runs.
                        documentFlowScope.launch(Dispatchers.Main) {
                            openDocumentSuccess(navController, routes)
                        }
                    } else {
                        // Any non-null exception only raises the flag. It does not navigate, so
                        // the user stays on this screen to retry.
                        verificationFailed.value = true
                    }
                }
            }
        }
    }
