// Stand-in for the UI kit's QR-code screens (com.taldavex.ui.qrcode), which no registry serves: plain Compose
// screens, each with its title, one labelled clickable text per callback, its content drawn and its status as a word.
package com.taldavex.ui.qrcode

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldavex.ui.theme.SelfModifier

enum class ScanStatus { Error, Info, Success }

@Composable
fun QRCodeCapture(selfModifier: SelfModifier, status: ScanStatus, captureContent: @Composable () -> Unit, onBack: () -> Unit) {
    Box {
        captureContent()
        Column {
            BasicText("Scan the QR code")
            BasicText(status.name)
            BasicText("onBack", Modifier.clickable(onClick = onBack))
        }
    }
}

@Composable
fun QRCodeFailed(selfModifier: SelfModifier, onClose: () -> Unit, onRetry: () -> Unit, onHelpClick: () -> Unit) {
    Column {
        BasicText("QR code not read")
        BasicText("onClose", Modifier.clickable(onClick = onClose))
        BasicText("onRetry", Modifier.clickable(onClick = onRetry))
        BasicText("onHelpClick", Modifier.clickable(onClick = onHelpClick))
    }
}
