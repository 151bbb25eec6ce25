package com.taldavex.sdk.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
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

suspend fun verifyDocument(
    account: Account,
    frontImage: ByteArray,
    backImage: ByteArray,
    selfieImage: ByteArray,
    mrz: String,
    callback: (Exception?) -> Unit
) {
    // Only non-empty inputs become proofs. An empty array or string means "not captured", and that
    // key is left out of the request rather than sent with no data.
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
    if (selfieImage.isNotEmpty()) {
        proofs["selfieImage"] = DataObject.Builder()
            .setData(selfieImage)
            .setContentType("image/jpeg")
            .build()
    }
    // The MRZ text is sent as its UTF-8 bytes with a text/plain content type. The images are
    // tagged image/jpeg.
    if (mrz.isNotEmpty()) {
        proofs["documentMrz"] = DataObject.Builder()
            .setData(mrz.encodeToByteArray())
            .setContentType("text/plain")
            .build()
    }
    // This path asks for IdentityCardCredential and includes the MRZ. The chipless variant below
    // asks for DocumentCredential and never sends an MRZ.
    val verifyRequest = VerificationRequest.Builder()
        .setTypes(listOf("IdentityCardCredential"))
        .setProofs(proofs)
        .build()

    // The listener is registered before the request is sent, so a reply that arrives quickly
    // cannot be missed.
    account.addResponseListenerForRequest(
        verifyRequest.id(),
        responseCallback = { response ->
            if (response is VerificationResponse && (response as VerificationResponse).status() === ResponseStatus.accepted) {
                callback(null)
            } else {
                // Any response that is not a VerificationResponse with status accepted, including
                // a rejection, reaches the callback as this one generic exception.
                callback(Exception("can not verify document"))
            }
        }
    )
    try {
        account.send(verifyRequest)
    } catch (ex: Exception) {
        SelfSDK.logDebug(ex.stackTraceToString())
        callback(ex)
    }
}

/**
 * Same request and response handling as verifyDocument, minus the MRZ proof and with a different
 * credential type.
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
    if (selfieImage.isNotEmpty()) {
        proofs["selfieImage"] = DataObject.Builder()
            .setData(selfieImage)
            .setContentType("image/jpeg")
            .build()
    }
    val verifyRequest = VerificationRequest.Builder()
        .setTypes(listOf("DocumentCredential"))
        .setProofs(proofs)
        .build()

    account.addResponseListenerForRequest(
        verifyRequest.id(),
        responseCallback = { response ->
            if (response is VerificationResponse && (response as VerificationResponse).status() === ResponseStatus.accepted) {
                callback(null)
            } else {
                callback(Exception("can not verify document"))
            }
        }
    )
    try {
        account.send(verifyRequest)
    } catch (ex: Exception) {
        SelfSDK.logDebug(ex.stackTraceToString())
        callback(ex)
    }
}

/**
 * Suspends until the CameraX provider future completes. The listener runs on the main executor, so
 * the resume happens on the main thread.
 */
private suspend fun Context.getCameraProvider(): ProcessCameraProvider = suspendCoroutine { continuation ->
    ProcessCameraProvider.getInstance(this).also { cameraProvider ->
        cameraProvider.addListener({
            continuation.resume(cameraProvider.get())
        }, ContextCompat.getMainExecutor(this))
    }
}

/**
 * Uses a plain Job, not a SupervisorJob, so one child that fails with an exception cancels this
 * scope and every other coroutine launched in it.
 */
private val documentFlowScope = CoroutineScope(Job() + Dispatchers.IO)

/**
 * These top-level fields carry the flow's captured data between screens. They outlive any single
 * pass through the graph, so values from an earlier run stay until overwritten.
 */
private var passport: PassportData? = null
/**
 * Empty arrays stand for "not yet captured", which matches the isNotEmpty checks in the verify
 * functions.
 */
private var frontImage: ByteArray = byteArrayOf()
private var backImage: ByteArray = byteArrayOf()
private var selfieImage: ByteArray = byteArrayOf()
private var mrzString: String? = null
private var mrzInfo: MRZInfo? = null
private var docType: String = "passport"

private var hasChip = false

private var originalImageDebug = byteArrayOf()

/**
 * Account and dev mode are passed as lambdas, so each screen reads the current value when it runs,
 * not the value at graph build time.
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
    // The intro screen is both the graph's start destination and the exit route handed to screens
    // that leave or restart the flow.
    val onExitRoute = documentRoute.documentCheckIntro
    navigation(startDestination = onExitRoute, route = route) {
        // passport
        composable(documentRoute.documentCheckIntro) {
            DocumentCheckIntroScreen(selfModifier, navController, onExitRoute, onFinish, route = documentRoute)
        }
        composable(documentRoute.documentCheckChip) {
            DocumentCheckChipScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.livenessCheckIntro) {
            LivenessCheckIntroScreen(selfModifier, navController, onFinish, route = documentRoute)
        }
        composable(documentRoute.livenessCheck) {
            LivenessCheckScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.passportCheckIntro) {
            PassportCheckIntroScreen(selfModifier, navController, route = documentRoute, onExitRoute, onFinish)
        }
        composable(documentRoute.passportCaptureMRZIntro) {
            PassportCaptureMRZIntroScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.passportCaptureMRZ) {
            PassportCaptureMRZScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.passportEnterMRZ) {
            PassportEnterMRZScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.passportNFCScan) {
            PassportNFCScanScreen(selfModifier, navController, route = documentRoute, isDevMode)
        }
        composable(documentRoute.passportVerification) {
            PassportVerificationScreen(selfModifier, account, navController, route = documentRoute, isDevMode)
        }
        composable(documentRoute.documentVerifying) {
            DocumentVerifyingScreen(selfModifier, account, navController, route = documentRoute)
        }
        // id
        composable(documentRoute.iDDocumentCheckIntro) {
            IDDocumentCheckIntroScreen(selfModifier, navController, onExitRoute, onFinish, route = documentRoute)
        }
        composable(documentRoute.iDDocumentCaptureFrontIntro) {
            IDDocumentCaptureFrontIntroScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.iDDocumentCaptureFrontAuto) {
            IDDocumentCaptureFrontAutoScreen(selfModifier, navController, route = documentRoute, isDevMode)
        }
        composable(documentRoute.iDDocumentCaptureFront) {
            IDDocumentCaptureFrontScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.iDDocumentCaptureBackIntro) {
            IDDocumentCaptureBackIntroScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.iDDocumentCaptureBackAuto) {
            IDDocumentCaptureBackAutoScreen(selfModifier, navController, route = documentRoute, isDevMode)
        }
        composable(documentRoute.iDDocumentCaptureMRZ) {
            IDDocumentCaptureMRZScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.iDDocumentEnterMRZ) {
            IDDocumentEnterMRZScreen(selfModifier, navController, route = documentRoute, onExitRoute)
        }
        composable(documentRoute.iDDocumentScanNFC) {
            IDDocumentScanNFCScreen(selfModifier, navController, route = documentRoute)
        }
        composable(documentRoute.iDDocumentVerification) {
            IDDocumentVerificationScreen(selfModifier, account, navController, route = documentRoute)
        }
        // reports
        composable(documentRoute.documentFailed) {
            DocumentFailedScreen(selfModifier, navController, onExitRoute, onFinish)
        }
        composable(documentRoute.documentSuccess) {
            DocumentSuccessScreen(selfModifier, navController, onExitRoute, onFinish)
        }
    }
}
