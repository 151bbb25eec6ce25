// Stand-in for the UI kit's chat image preview (com.taldavex.ui.chat), which no registry serves: a plain Compose
// screen showing the images it is given and one labelled clickable text for its callback.
package com.taldavex.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap

@Composable
fun ImagePreview(images: List<ByteArray>, onDisplayChecker: () -> Unit) {
    Column {
        BasicText("Preview")
        images.forEach { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                Image(it.asImageBitmap(), contentDescription = null)
            }
        }
        BasicText("onDisplayChecker", Modifier.clickable(onClick = onDisplayChecker))
    }
}
