// Stand-in for the UI kit's theme (com.taldavex.ui.theme), which no registry serves: the colours the SDK's screens read.
package com.taldavex.ui.theme

import androidx.compose.ui.graphics.Color

class SelfColors(val backgroundPrimary: Color = Color.White)

class SelfModifier(val color: SelfColors = SelfColors())
