// Stand-in for the UI kit's icons (com.taldavex.ui.component.icons), which no registry serves: each icon is a
// plain placeholder vector, a solid shape.
package com.taldavex.ui.component.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object SelfIcons

private fun placeholder(name: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
        moveTo(2f, 2f)
        lineTo(22f, 2f)
        lineTo(22f, 22f)
        lineTo(2f, 22f)
        close()
    }.build()

val SelfIcons.IcCamera: ImageVector by lazy { placeholder("IcCamera") }
val SelfIcons.IcBellRinging: ImageVector by lazy { placeholder("IcBellRinging") }
val SelfIcons.IcFailed: ImageVector by lazy { placeholder("IcFailed") }
