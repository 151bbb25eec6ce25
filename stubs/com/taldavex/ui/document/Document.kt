// Stand-in for the UI kit's document screens (com.taldavex.ui.document), which no registry serves: plain Compose
// screens, each with its title, one labelled clickable text per callback, a text field per value it collects,
// its content drawn and its status as a word.
package com.taldavex.ui.document

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.taldavex.ui.theme.SelfModifier

enum class CaptureStatus { Info, Success, Error }

/** What the details screen shows of a document: its photo, its fields, and which fields can't be edited. */
data class DocumentDetails(val image: ByteArray, val data: Map<String, String>, val immutableFields: List<String>)

@Composable
private fun Action(label: String, onClick: () -> Unit) = BasicText(label, Modifier.clickable(onClick = onClick))

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit) =
    BasicTextField(value, onValueChange, Modifier.semantics { contentDescription = label })

@Composable
fun DocumentCheckIntro(selfModifier: SelfModifier, onBack: () -> Unit, onPassport: () -> Unit, onDocument: () -> Unit) {
    Column {
        BasicText("Verify your document")
        Action("onBack", onBack)
        Action("onPassport", onPassport)
        Action("onDocument", onDocument)
    }
}

@Composable
fun DocumentCheckChip(selfModifier: SelfModifier, onBack: () -> Unit, onHasChip: () -> Unit, onNoChip: () -> Unit) {
    Column {
        BasicText("Does your document have a chip?")
        Action("onBack", onBack)
        Action("onHasChip", onHasChip)
        Action("onNoChip", onNoChip)
    }
}

@Composable
fun DocumentFailed(selfModifier: SelfModifier, onTryAgain: () -> Unit, onClose: () -> Unit) {
    Column {
        BasicText("Document verification failed")
        Action("onTryAgain", onTryAgain)
        Action("onClose", onClose)
    }
}

@Composable
fun DocumentSuccess(selfModifier: SelfModifier, onConfirm: () -> Unit, onChatSupport: () -> Unit) {
    Column {
        BasicText("Document verified")
        Action("onConfirm", onConfirm)
        Action("onChatSupport", onChatSupport)
    }
}

@Composable
fun DocumentVerification(
    selfModifier: SelfModifier,
    isError: Boolean,
    onChatSupport: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit
) {
    Column {
        BasicText("Verifying your document")
        BasicText(if (isError) "Error" else "Normal")
        Action("onChatSupport", onChatSupport)
        Action("onRetry", onRetry)
        Action("onCancel", onCancel)
    }
}

@Composable
fun DocumentVerifying(selfModifier: SelfModifier, isContinueEnabled: Boolean, onContinue: () -> Unit, onBack: () -> Unit) {
    Column {
        BasicText("Verifying")
        BasicText(if (isContinueEnabled) "Ready" else "Waiting")
        Action("onContinue", onContinue)
        Action("onBack", onBack)
    }
}

@Composable
fun IDDocumentCaptureBack(
    selfModifier: SelfModifier,
    status: CaptureStatus,
    overlay: @Composable () -> Unit,
    onCloseCapture: () -> Unit
) {
    Box {
        overlay()
        Column {
            BasicText("Capture the back of your document")
            BasicText(status.name)
            Action("onCloseCapture", onCloseCapture)
        }
    }
}

@Composable
fun IDDocumentCaptureBackIntro(selfModifier: SelfModifier, onClose: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("Now the back of your document")
        Action("onClose", onClose)
        Action("onNext", onNext)
    }
}

@Composable
fun IDDocumentCaptureFront(
    selfModifier: SelfModifier,
    status: CaptureStatus,
    cameraPreview: @Composable () -> Unit,
    onClose: () -> Unit,
    onCapture: () -> Unit
) {
    Box {
        cameraPreview()
        Column {
            BasicText("Capture the front of your document")
            BasicText(status.name)
            Action("onClose", onClose)
            Action("onCapture", onCapture)
        }
    }
}

@Composable
fun IDDocumentCaptureFrontIntro(selfModifier: SelfModifier, onAction: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("First the front of your document")
        Action("onAction", onAction)
        Action("onNext", onNext)
    }
}

@Composable
fun IDDocumentCaptureMRZ(
    selfModifier: SelfModifier,
    status: CaptureStatus,
    showFrame: Boolean,
    preview: @Composable () -> Unit,
    onManualEntry: () -> Unit,
    onBack: () -> Unit
) {
    Box {
        preview()
        Column {
            BasicText("Capture the machine-readable zone")
            BasicText(status.name)
            if (showFrame) BasicText("Frame")
            Action("onManualEntry", onManualEntry)
            Action("onBack", onBack)
        }
    }
}

@Composable
fun IDDocumentCheckIntro(selfModifier: SelfModifier, onAction: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("Verify your ID document")
        Action("onAction", onAction)
        Action("onNext", onNext)
    }
}

@Composable
fun IDDocumentEnterMRZ(
    selfModifier: SelfModifier,
    initialData: Triple<String, String, String>?,
    onBack: () -> Unit,
    onSubmit: (String, String, String) -> Unit,
    onPopToStart: () -> Unit
) {
    var number by rememberSaveable { mutableStateOf(initialData?.first ?: "") }
    var birth by rememberSaveable { mutableStateOf(initialData?.second ?: "") }
    var expiry by rememberSaveable { mutableStateOf(initialData?.third ?: "") }
    Column {
        BasicText("Enter your document details")
        Field("documentNumber", number) { number = it }
        Field("dateOfBirth", birth) { birth = it }
        Field("dateOfExpiry", expiry) { expiry = it }
        Action("onBack", onBack)
        Action("onSubmit") { onSubmit(number, birth, expiry) }
        Action("onPopToStart", onPopToStart)
    }
}

@Composable
fun IDDocumentScanNFC(
    selfModifier: SelfModifier,
    isError: Boolean,
    onStart: () -> Unit,
    onRetryScan: () -> Unit,
    onHandleOverTime: () -> Unit,
    onFailScanning: () -> Unit
) {
    Column {
        BasicText("Scan the chip of your ID document")
        BasicText(if (isError) "Error" else "Normal")
        Action("onStart", onStart)
        Action("onRetryScan", onRetryScan)
        Action("onHandleOverTime", onHandleOverTime)
        Action("onFailScanning", onFailScanning)
    }
}

@Composable
fun PassportCaptureMRZ(
    selfModifier: SelfModifier,
    status: CaptureStatus,
    content: @Composable () -> Unit,
    onEnterData: () -> Unit,
    onBack: () -> Unit
) {
    Box {
        content()
        Column {
            BasicText("Capture the machine-readable zone of your passport")
            BasicText(status.name)
            Action("onEnterData", onEnterData)
            Action("onBack", onBack)
        }
    }
}

@Composable
fun PassportCaptureMRZIntro(selfModifier: SelfModifier, onBack: () -> Unit, onContinue: () -> Unit) {
    Column {
        BasicText("Now the machine-readable zone")
        Action("onBack", onBack)
        Action("onContinue", onContinue)
    }
}

@Composable
fun PassportCheckChip(selfModifier: SelfModifier, onBack: () -> Unit, onContinue: () -> Unit, onClose: () -> Unit) {
    Column {
        BasicText("Find the chip of your passport")
        Action("onBack", onBack)
        Action("onContinue", onContinue)
        Action("onClose", onClose)
    }
}

@Composable
fun PassportCheckIntro(selfModifier: SelfModifier, onBack: () -> Unit, onContinue: () -> Unit, onClose: () -> Unit) {
    Column {
        BasicText("Verify your passport")
        Action("onBack", onBack)
        Action("onContinue", onContinue)
        Action("onClose", onClose)
    }
}

@Composable
fun PassportDetails(modifier: SelfModifier, document: DocumentDetails, onPositive: () -> Unit, onNegative: () -> Unit) {
    Column {
        BasicText("Your passport details")
        BitmapFactory.decodeByteArray(document.image, 0, document.image.size)?.let {
            Image(it.asImageBitmap(), contentDescription = null)
        }
        document.data.forEach { (key, value) ->
            BasicText(if (key in document.immutableFields) "$key: $value (fixed)" else "$key: $value")
        }
        Action("onPositive", onPositive)
        Action("onNegative", onNegative)
    }
}

@Composable
fun PassportEnterMRZ(
    modifier: SelfModifier,
    initialData: Triple<String, String, String>?,
    onBack: () -> Unit,
    onMrzEntered: (String, String, String) -> Unit,
    onDocumentFailed: () -> Unit
) {
    var number by rememberSaveable { mutableStateOf(initialData?.first ?: "") }
    var birth by rememberSaveable { mutableStateOf(initialData?.second ?: "") }
    var expiry by rememberSaveable { mutableStateOf(initialData?.third ?: "") }
    Column {
        BasicText("Enter your passport details")
        Field("documentNumber", number) { number = it }
        Field("dateOfBirth", birth) { birth = it }
        Field("dateOfExpiry", expiry) { expiry = it }
        Action("onBack", onBack)
        Action("onMrzEntered") { onMrzEntered(number, birth, expiry) }
        Action("onDocumentFailed", onDocumentFailed)
    }
}

@Composable
fun PassportScanNFC(
    modifier: SelfModifier,
    showError: Boolean,
    onTryAgain: () -> Unit,
    onRescan: () -> Unit,
    onDismiss: () -> Unit,
    onExceed: () -> Unit
) {
    Column {
        BasicText("Scan the chip of your passport")
        BasicText(if (showError) "Error" else "Normal")
        Action("onTryAgain", onTryAgain)
        Action("onRescan", onRescan)
        Action("onDismiss", onDismiss)
        Action("onExceed", onExceed)
    }
}

@Composable
fun PassportVerification(
    selfModifier: SelfModifier,
    isError: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit
) {
    Column {
        BasicText("Verifying your passport")
        BasicText(if (isError) "Error" else "Normal")
        Action("onBack", onBack)
        Action("onRetry", onRetry)
        Action("onCancel", onCancel)
    }
}
