// Stand-in for the UI kit's components (com.taldavex.ui.component), which no registry serves: plain Compose
// dialogs and window settings.
package com.taldavex.ui.component

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.Image
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import com.taldavex.ui.resources.StringResource
import com.taldavex.ui.theme.SelfModifier

/** A dialog asking for a permission: its icon, title and message, and the two choices. */
@Composable
fun PermissionDialog(
    selfModifier: SelfModifier,
    icon: ImageVector,
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    Column {
        Image(icon, contentDescription = null)
        BasicText(title)
        BasicText(message)
        BasicText("onConfirm", Modifier.clickable(onClick = onConfirm))
        BasicText("onDismiss", Modifier.clickable(onClick = onDismiss))
    }
}

/** A dialog with an icon, a title and two labelled choices. */
@Composable
fun VerticalDialogWithIcon(
    selfModifier: SelfModifier,
    icon: ImageVector,
    title: String,
    primaryLabel: String,
    secondaryLabel: String,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    Column {
        Image(icon, contentDescription = null)
        BasicText(title)
        BasicText(primaryLabel)
        BasicText("onPrimaryClick", Modifier.clickable(onClick = onPrimaryClick))
        BasicText(secondaryLabel)
        BasicText("onSecondaryClick", Modifier.clickable(onClick = onSecondaryClick))
    }
}

/** Paints the status bar and the navigation bar of the screen's window. */
@Composable
fun WindowBarColor(statusBarColor: Color, navigationBarColor: Color) {
    val activity = LocalContext.current.findActivity()
    SideEffect {
        activity?.window?.let {
            it.statusBarColor = statusBarColor.toArgb()
            it.navigationBarColor = navigationBarColor.toArgb()
        }
    }
}

/** Lays the screen's window out behind the system bars. */
@Composable
fun WindowEdgeToEdge() {
    val activity = LocalContext.current.findActivity()
    SideEffect {
        activity?.window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
    }
}

/** The text a string resource holds. */
fun getString(resource: StringResource): String = resource.text

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
