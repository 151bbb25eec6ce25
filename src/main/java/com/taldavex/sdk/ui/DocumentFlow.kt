/*
 * Builds identity verification requests from the captured document images, the passport chip data
 * groups, a selfie and the MRZ text, sends them through an Account and reports the outcome to a
 * callback. The public verify functions each fill their own proofs and then pass them to
 * sendVerification. That function adds the shared selfie and MRZ entries, listens for the response
 * to this request's id and then sends. The camera helpers keep the provider that was bound in a
 * top-level variable, and the dispose result releases it. The top-level vars hold capture results
 * that the screens of the navigation graph share.
 */
package com.taldavex.sdk.ui

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.models.Account
import com.taldavex.sdk.models.DataObject
import com.taldavex.sdk.models.ResponseStatus
import com.taldavex.sdk.models.VerificationRequest
import com.taldavex.sdk.models.VerificationResponse
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.jmrtd.lds.icao.MRZInfo
import passport.PassportData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Sends an IdentityCardCredential request with the front and back photos and the MRZ text.
 */
suspend fun verifyDocument(
    account: Account,
    frontImage: ByteArray,
    backImage: ByteArray,
    selfieImage: ByteArray,
    mrz: String,
    callback: (Exception?) -> Unit
) {
    // An empty array counts as not captured, so a missing side sends no entry rather than an empty
    // image.
    val proofs = mutableMapOf<String, DataObject>()
    if (frontImage.isNotEmpty()) {
        proofs["frontImage"] = DataObject.Builder()
            .setData(frontImage)
            .setContentType("image/jpeg")
            .build()
    }
    if (backImage.isNotEmpty()) {
        proofs["backImage"] = DataObject.Builder()
            .setData(backImage)
            .setContentType("image/jpeg")
            .build()
    }
    // An empty mrz here means sendVerification adds no documentMrz entry.
    sendVerification(account, "IdentityCardCredential", proofs, selfieImage, mrz, "can not verify document", callback)
}

/**
 * Same image handling as verifyDocument, but requests a DocumentCredential and never sends MRZ
 * text.
 */
suspend fun verifyDocumentWithoutChip(
    account: Account,
    frontImage: ByteArray,
    backImage: ByteArray,
    selfieImage: ByteArray,
    callback: (Exception?) -> Unit
) {
    val proofs = mutableMapOf<String, DataObject>()
    if (frontImage.isNotEmpty()) {
        proofs["frontImage"] = DataObject.Builder()
            .setData(frontImage)
            .setContentType("image/jpeg")
            .build()
    }
    if (backImage.isNotEmpty()) {
        proofs["backImage"] = DataObject.Builder()
            .setData(backImage)
            .setContentType("image/jpeg")
            .build()
    }
    // Passing "" for the MRZ makes sendVerification skip the documentMrz entry.
    sendVerification(account, "DocumentCredential", proofs, selfieImage, "", "can not verify document", callback)
}

/**
 * The passport's chip data groups, the selfie and the MRZ text, sent for a PassportCredential.
 */
suspend fun verifyPassport(
    account: Account,
    passport: PassportData,
    selfieImageBits: ByteArray,
    mrzString: String,
    callback: (Exception?) -> Unit
) {
    val proofs = mutableMapOf<String, DataObject>()
    // Each data group's name becomes its proof key, and its raw bytes are sent untyped as
    // application/octet-stream.
    passport.dataGroups.forEach { (name, bytes) ->
        proofs[name] = DataObject.Builder()
            .setData(bytes)
            .setContentType("application/octet-stream")
            .build()
    }
    sendVerification(account, "PassportCredential", proofs, selfieImageBits, mrzString, "can not verify passport", callback)
}

/**
 * Dev mode, no chip read: only the selfie and the MRZ text, sent for a DevPassportCredential.
 */
suspend fun verifyDev(
    account: Account,
    selfieImageBits: ByteArray,
    mrzString: String,
    callback: (Exception?) -> Unit
) {
    // Starts from an empty map, so the request carries at most the selfie and the MRZ, and carries
    // no proofs if both are empty.
    sendVerification(account, "DevPassportCredential", mutableMapOf(), selfieImageBits, mrzString, "can not verify passport", callback)
}

// Adds the selfie and the MRZ to the proofs when they are there, sends the request for a credential
// of [type], and answers [callback] with null once it is accepted, else with [failure].
private suspend fun sendVerification(
    account: Account,
    type: String,
    proofs: MutableMap<String, DataObject>,
    selfieImage: ByteArray,
    mrz: String,
    failure: String,
    callback: (Exception?) -> Unit
) {
    // This entry is added after the caller's entries, so it replaces any caller entry under the
    // same key.
    if (selfieImage.isNotEmpty()) {
        proofs["selfieImage"] = DataObject.Builder()
            .setData(selfieImage)
            .setContentType("image/jpeg")
            .build()
    }
    // The MRZ is sent as UTF-8 bytes of the text, and an empty string adds nothing.
    if (mrz.isNotEmpty()) {
        proofs["documentMrz"] = DataObject.Builder()
            .setData(mrz.encodeToByteArray())
            .setContentType("text/plain")
            .build()
    }
    // The request asks for exactly one credential type, the one the caller passed.
    val verifyRequest = VerificationRequest.Builder()
        .setTypes(listOf(type))
        .setProofs(proofs)
        .build()

    // The listener is keyed on this request's id and registered before send, so it is in place
    // when the response for that id arrives.
    account.addResponseListenerForRequest(
        verifyRequest.id(),
        responseCallback = { response ->
            if (response is VerificationResponse && response.status() === ResponseStatus.accepted) {
                callback(null)
            } else {
                callback(Exception(failure))
            }
        }
    )
    // A send failure is logged and handed to the callback as it is, not as the failure message.
    try {
        account.send(verifyRequest)
    } catch (ex: Exception) {
        SelfSDK.logDebug(ex.stackTraceToString())
        callback(ex)
    }
}

/**
 * Turns CameraX's provider future into a suspend call: the listener runs on the main executor and
 * resumes with the ready provider.
 */
private suspend fun Context.getCameraProvider(): ProcessCameraProvider = suspendCoroutine { continuation ->
    ProcessCameraProvider.getInstance(this).also { cameraProvider ->
        cameraProvider.addListener({
            continuation.resume(cameraProvider.get())
        }, ContextCompat.getMainExecutor(this))
    }
}

// The provider the manual front capture bound its use cases to, until ReleaseCameraOnDispose.
private var boundCameraProvider: ProcessCameraProvider? = null

/**
 * Binds the preview and the still capture of the manual front capture to the screen's lifecycle.
 */
internal suspend fun bindCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    cameraSelector: CameraSelector,
    preview: Preview,
    imageCapture: ImageCapture,
    cameraPreview: PreviewView,
) {
    val cameraProvider = context.getCameraProvider()
    // Clears use cases bound earlier, so only this preview and this capture stay bound to the
    // camera.
    cameraProvider.unbindAll()
    cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture)
    // The preview is attached to the view's surface after binding, so frames show in
    // cameraPreview.
    preview.setSurfaceProvider(cameraPreview.surfaceProvider)
    // Kept so that ReleaseCameraOnDispose can unbind this same provider later.
    boundCameraProvider = cameraProvider
}

/**
 * Unbinds what bindCamera bound when the capture screen leaves composition.
 */
internal class ReleaseCameraOnDispose : DisposableEffectResult {
    override fun dispose() {
        boundCameraProvider?.unbindAll()
        // Clearing the reference makes a second dispose, or a dispose without any bind, do
        // nothing.
        boundCameraProvider = null
    }
}

/**
 * Sets the seconds counted by a chip-read timeout.
 */
internal fun setTimeoutTicks(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Runs on the IO dispatcher. It uses a plain Job, so an uncaught failure in one launched coroutine
 * cancels the scope and all of its other children.
 */
internal val documentFlowScope = CoroutineScope(Job() + Dispatchers.IO)

/**
 * Top-level state shared by the flow's screens. It lives as long as the process, so values outlive
 * one pass through the graph unless a screen resets them.
 */
internal var passport: PassportData? = null
/**
 * The images start empty, which the verify functions read as not captured.
 */
internal var frontImage: ByteArray = byteArrayOf()
internal var backImage: ByteArray = byteArrayOf()
internal var selfieImage: ByteArray = byteArrayOf()
internal var mrzString: String? = null
internal var mrzInfo: MRZInfo? = null
/**
 * The default document type is "passport".
 */
internal var docType: String = "passport"

/**
 * Starts false until a screen records that the document has a chip.
 */
internal var hasChip = false

internal var originalImageDebug = byteArrayOf()

/**
 * Registers every document-check screen under one nested graph named route, with a passport
 * branch, an ID-card branch and the report screens.
 */
fun NavGraphBuilder.addDocumentVerificationRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    account: () -> Account,
    isDevMode: () -> Boolean,
    onFinish: (Exception?) -> Unit
) {
    val documentRoute = DocumentRoute(route)
    // The intro screen is both the start destination and the exit target, which several screens
    // receive as onExitRoute.
    val onExitRoute = documentRoute.documentCheckIntro
    navigation(startDestination = onExitRoute, route = route) {
        // passport
        composable(documentRoute.documentCheckIntro) {
            DocumentCheckIntroScreen(selfModifier, navController, onExitRoute, onFinish, routes = documentRoute)(this, it)
        }
        composable(documentRoute.documentCheckChip) {
            // This screen is shown through its Content method, while the other destinations invoke
            // their screen object directly.
            DocumentCheckChipScreen(selfModifier, navController, routes = documentRoute).Content(this, it)
        }
        composable(documentRoute.livenessCheckIntro) {
            DocumentLivenessIntroRoute(selfModifier, navController, onFinish, routes = documentRoute)(this, it)
        }
        composable(documentRoute.livenessCheck) {
            DocumentLivenessRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.passportCheckIntro) {
            DocumentPassportIntroRoute(selfModifier, navController, routes = documentRoute, onExitRoute, onFinish)(this, it)
        }
        composable(documentRoute.passportCaptureMRZIntro) {
            DocumentMrzIntroRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.passportCaptureMRZ) {
            DocumentMrzCaptureRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.passportEnterMRZ) {
            DocumentEnterMrzContent(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.passportNFCScan) {
            PassportNFCScanScreen(selfModifier, navController, routes = documentRoute, isDevMode)(this, it)
        }
        composable(documentRoute.passportVerification) {
            // The account is passed as a lambda, so the Account is fetched only when the screen
            // asks for it, not when the graph is built.
            DocumentVerificationContent(selfModifier, account, navController, routes = documentRoute, isDevMode).invoke(this, it)
        }
        composable(documentRoute.documentVerifying) {
            DocumentVerifyingScreen(selfModifier, account, navController, routes = documentRoute)(this, it)
        }
        // id
        composable(documentRoute.iDDocumentCheckIntro) {
            // The ID-card branch opens here and gets the same exit route and finish callback as
            // the passport intro.
            IdDocumentIntroRoute(selfModifier, navController, onExitRoute, onFinish, routes = documentRoute)(this, it)
        }
        composable(documentRoute.iDDocumentCaptureFrontIntro) {
            IdDocumentCaptureFrontIntroRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.iDDocumentCaptureFrontAuto) {
            IDDocumentCaptureFrontAutoScreen(selfModifier, navController, routes = documentRoute, isDevMode)(this, it)
        }
        composable(documentRoute.iDDocumentCaptureFront) {
            CaptureFrontRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.iDDocumentCaptureBackIntro) {
            CaptureBackIntroRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.iDDocumentCaptureBackAuto) {
            IDDocumentCaptureBackAutoScreen(selfModifier, navController, routes = documentRoute, isDevMode)(this, it)
        }
        composable(documentRoute.iDDocumentCaptureMRZ) {
            MrzCaptureScreen(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.iDDocumentEnterMRZ) {
            MrzEnterScreen(selfModifier, navController, routes = documentRoute, onExitRoute)(this, it)
        }
        composable(documentRoute.iDDocumentScanNFC) {
            IdDocumentNfcScanRoute(selfModifier, navController, routes = documentRoute)(this, it)
        }
        composable(documentRoute.iDDocumentVerification) {
            IdDocumentVerificationRoute(selfModifier, account, navController, routes = documentRoute)(this, it)
        }
        // reports
        composable(documentRoute.documentFailed) {
            // Both report screens receive onFinish, so either can end the flow with or without an
            // Exception.
            DocumentFailedRoute(selfModifier, navController, onExitRoute, onFinish)(this, it)
        }
        composable(documentRoute.documentSuccess) {
            DocumentSuccessRoute(selfModifier, navController, onExitRoute, onFinish)(this, it)
        }
    }
}
