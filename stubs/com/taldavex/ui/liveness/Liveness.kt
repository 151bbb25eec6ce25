// Stand-in for the UI kit's liveness screens (com.taldavex.ui.liveness), which no registry serves: plain Compose
// screens, each with its title, one labelled clickable text per callback, its content drawn and its status as a word.
package com.taldavex.ui.liveness

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldavex.ui.theme.SelfModifier

enum class LivenessOverlayChallenge { None, Done, Smile, Blink, TurnLeft, TurnRight, LookUp, LookDown }

enum class LivenessOverlayStatus { Normal, Success, Error }

@Composable
fun LivenessCheckIntro(selfModifier: SelfModifier, progress: Int, onSkip: () -> Unit, onStart: () -> Unit) {
    Column {
        BasicText("Liveness check")
        BasicText("step $progress")
        BasicText("onSkip", Modifier.clickable(onClick = onSkip))
        BasicText("onStart", Modifier.clickable(onClick = onStart))
    }
}

@Composable
fun LivenessCheckOverlay(
    selfModifier: SelfModifier,
    challenge: LivenessOverlayChallenge,
    status: LivenessOverlayStatus,
    loading: Boolean,
    content: @Composable () -> Unit,
    onBack: () -> Unit
) {
    Box {
        content()
        Column {
            BasicText("Look at the camera")
            BasicText(challenge.name)
            BasicText(status.name)
            if (loading) BasicText("Loading")
            BasicText("onBack", Modifier.clickable(onClick = onBack))
        }
    }
}

@Composable
fun LivenessChecking(selfModifier: SelfModifier, progress: Int, onCancel: () -> Unit) {
    Column {
        BasicText("Checking")
        BasicText("step $progress")
        BasicText("onCancel", Modifier.clickable(onClick = onCancel))
    }
}

@Composable
fun LivenessCheckFailed(selfModifier: SelfModifier, progress: Int, retries: Int, onRetry: () -> Unit, onBack: () -> Unit) {
    Column {
        BasicText("Liveness check failed")
        BasicText("step $progress")
        BasicText("retries left: $retries")
        BasicText("onRetry", Modifier.clickable(onClick = onRetry))
        BasicText("onBack", Modifier.clickable(onClick = onBack))
    }
}
