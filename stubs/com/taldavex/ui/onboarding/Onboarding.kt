// Stand-in for the UI kit's onboarding screens (com.taldavex.ui.onboarding), which no registry serves: plain
// Compose screens, each with its title, one labelled clickable text per callback and a text field per value.
package com.taldavex.ui.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.taldavex.ui.theme.SelfModifier

@Composable
fun OnboardingEnterCode(selfModifier: SelfModifier, onBack: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("Enter your code")
        BasicText("onBack", Modifier.clickable(onClick = onBack))
        BasicText("onNext", Modifier.clickable(onClick = onNext))
    }
}

@Composable
fun OnboardingWelcome(selfModifier: SelfModifier, onBack: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("Welcome")
        BasicText("onBack", Modifier.clickable(onClick = onBack))
        BasicText("onNext", Modifier.clickable(onClick = onNext))
    }
}

@Composable
fun OnboardingIntro(selfModifier: SelfModifier, onBack: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("How it works")
        BasicText("onBack", Modifier.clickable(onClick = onBack))
        BasicText("onNext", Modifier.clickable(onClick = onNext))
    }
}

@Composable
fun OnboardingThankYou(selfModifier: SelfModifier, onBack: () -> Unit, onNext: () -> Unit) {
    Column {
        BasicText("Thank you")
        BasicText("onBack", Modifier.clickable(onClick = onBack))
        BasicText("onNext", Modifier.clickable(onClick = onNext))
    }
}

@Composable
fun CreateAccountEnterName(selfModifier: SelfModifier, onBack: () -> Unit, onNameEntered: (String) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    Column {
        BasicText("Enter your name")
        BasicTextField(name, { name = it }, Modifier.semantics { contentDescription = "name" })
        BasicText("onBack", Modifier.clickable(onClick = onBack))
        BasicText("onNameEntered", Modifier.clickable { onNameEntered(name) })
    }
}

@Composable
fun CreateAccountCreating(selfModifier: SelfModifier, onBack: () -> Unit) {
    Column {
        BasicText("Creating your account")
        BasicText("onBack", Modifier.clickable(onClick = onBack))
    }
}

@Composable
fun CreateAccountNotification(selfModifier: SelfModifier, onBack: () -> Unit, onPermissionRequest: () -> Unit) {
    Column {
        BasicText("Turn on notifications")
        BasicText("onBack", Modifier.clickable(onClick = onBack))
        BasicText("onPermissionRequest", Modifier.clickable(onClick = onPermissionRequest))
    }
}
