// Stand-in for the UI kit's restore screens (com.taldavex.ui.backup), which no registry serves: plain Compose
// screens, each with its title, one labelled clickable text per callback and its status as a word.
package com.taldavex.ui.backup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldavex.ui.theme.SelfModifier

@Composable
fun RestoreIntro(selfModifier: SelfModifier, onClose: () -> Unit, onStart: () -> Unit) {
    Column {
        BasicText("Restore your account")
        BasicText("onClose", Modifier.clickable(onClick = onClose))
        BasicText("onStart", Modifier.clickable(onClick = onStart))
    }
}

@Composable
fun RestoreSelfieIntro(selfModifier: SelfModifier, onClose: () -> Unit, onStart: () -> Unit) {
    Column {
        BasicText("Take a selfie")
        BasicText("onClose", Modifier.clickable(onClick = onClose))
        BasicText("onStart", Modifier.clickable(onClick = onStart))
    }
}

@Composable
fun RestoreProgress(selfModifier: SelfModifier, onClose: () -> Unit) {
    Column {
        BasicText("Restoring your account")
        BasicText("onClose", Modifier.clickable(onClick = onClose))
    }
}

@Composable
fun RestoreFailed(selfModifier: SelfModifier, retry: Int, onRetry: () -> Unit) {
    Column {
        BasicText("Restore failed")
        BasicText("retries left: $retry")
        BasicText("onRetry", Modifier.clickable(onClick = onRetry))
    }
}

@Composable
fun RestoreWelcome(selfModifier: SelfModifier, onClose: () -> Unit, onStart: () -> Unit) {
    Column {
        BasicText("Welcome back")
        BasicText("onClose", Modifier.clickable(onClick = onClose))
        BasicText("onStart", Modifier.clickable(onClick = onStart))
    }
}
