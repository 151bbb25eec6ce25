/*
 * Checks ImageUtil's scaling, recompression and EXIF orientation handling on bitmaps under
 * Robolectric, with JPEG files written to a TemporaryFolder that JUnit deletes after each test.
 */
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

    /**
     * 400 by 300 with a limit of 200 scales by 0.5 to 200 by 150, and 300 by 400 the same way to
     * 150 by 200.
     */
    @Test
    fun reduceImageSizeScalesTheLongerSideKeepingTheAspectRatio() {
        val landscape = ImageUtil.reduceImageSize(bitmap(400, 300), maxDimension = 200)
        assertEquals(200 to 150, landscape.width to landscape.height)
        val portrait = ImageUtil.reduceImageSize(bitmap(300, 400), maxDimension = 200)
        assertEquals(150 to 200, portrait.width to portrait.height)
    }

    /**
     * A small bitmap comes back as the same instance. The noisy one is replaced once the limit is
     * a quarter of its encoded size, yet keeps its 120 by 120 size.
     */
    @Test
    fun reduceImageSizeRecompressesOnlyWhenTheEncodedImageIsTooLarge() {
        val small = bitmap(20, 20)
        assertSame(small, ImageUtil.reduceImageSize(small))

        val random = Random(7)
        val noisy = bitmap(120, 120).apply {
            // Random colours compress badly, and or Color.BLACK sets the alpha byte to fully
            // opaque; seed 7 gives the same pixels on every run.
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, random.nextInt() or Color.BLACK)
        }
        val pngSize = noisy.toByteArray().size
        val reduced = ImageUtil.reduceImageSize(noisy, maxSize = pngSize / 4)
        assertNotSame(noisy, reduced)
        assertEquals(120 to 120, reduced.width to reduced.height)
    }

    /**
     * Writes a 4 by 2 JPEG and then sets its EXIF orientation tag. The file is named by the
     * orientation so each call gets a new file, and only the path is returned, for
     * modifyOrientation to read the tag from.
     */
    private fun jpegWithOrientation(orientation: Int): String {
        val file = folder.newFile("$orientation.jpg")
        ImageUtil.saveBitmapToFile(bitmap(4, 2), file, Bitmap.CompressFormat.JPEG, 90)
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file.absolutePath
    }

    /**
     * The file's tag is applied to source, not to the file's image. A 40 by 20 source comes back
     * 20 by 40 for a 90 or 270 degree rotation. A vertical flip keeps its size but yields a new
     * bitmap, and the normal orientation returns source itself.
     */
    @Test
    fun modifyOrientationUndoesRotationsAndFlips() {
        val source = bitmap(40, 20)
        val rotated = ImageUtil.modifyOrientation(source, jpegWithOrientation(ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(20 to 40, rotated.width to rotated.height)

        val back = ImageUtil.modifyOrientation(source, jpegWithOrientation(ExifInterface.ORIENTATION_ROTATE_270))
        assertEquals(20 to 40, back.width to back.height)
        val flipped = ImageUtil.modifyOrientation(source, jpegWithOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL))
        assertEquals(40 to 20, flipped.width to flipped.height)
        assertNotSame(source, flipped)
        assertSame(source, ImageUtil.modifyOrientation(source, jpegWithOrientation(ExifInterface.ORIENTATION_NORMAL)))
    }
}
