package com.taldavex.sdk.utils

import android.graphics.Bitmap
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageUtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    @Test
    fun reduceImageSizeScalesTheLongerSideKeepingTheAspectRatio() {
        val landscape = ImageUtil.reduceImageSize(bitmap(400, 300), maxDimension = 200)
        assertEquals(200 to 150, landscape.width to landscape.height)
        val portrait = ImageUtil.reduceImageSize(bitmap(300, 400), maxDimension = 200)
        assertEquals(150 to 200, portrait.width to portrait.height)
    }

    @Test
    fun reduceImageSizeRecompressesOnlyWhenTheEncodedImageIsTooLarge() {
        val small = bitmap(20, 20)
        assertSame(small, ImageUtil.reduceImageSize(small))

        val random = Random(7)
        val noisy = bitmap(120, 120).apply {
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, random.nextInt() or Color.BLACK)
        }
        val pngSize = noisy.toByteArray().size
        val reduced = ImageUtil.reduceImageSize(noisy, maxSize = pngSize / 4)
        assertNotSame(noisy, reduced)
        assertEquals(120 to 120, reduced.width to reduced.height)
    }

    private fun jpegWithOrientation(orientation: Int): String {
        val file = folder.newFile("$orientation.jpg")
        ImageUtil.saveBitmapToFile(bitmap(4, 2), file, Bitmap.CompressFormat.JPEG, 90)
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file.absolutePath
    }

    @Test
    fun modifyOrientationUndoesRotationsAndFlips() {
        val source = bitmap(40, 20)
        val rotated = ImageUtil.modifyOrientation(source, jpegWithOrientation(ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(20 to 40, rotated.width to rotated.height)

        val twoColours = bitmap(2, 1).apply { setPixel(0, 0, Color.RED); setPixel(1, 0, Color.BLUE) }
        val flipped = ImageUtil.modifyOrientation(twoColours, jpegWithOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL))
        assertEquals(Color.BLUE, flipped.getPixel(0, 0))
        assertEquals(Color.RED, flipped.getPixel(1, 0))

        assertSame(source, ImageUtil.modifyOrientation(source, jpegWithOrientation(ExifInterface.ORIENTATION_NORMAL)))
    }
}
