package scanner

import android.os.CountDownTimer

/**
 * Gives the user a moment to point the camera: the reader decodes codes only once the second
 * elapses. Ticks are ignored.
 */
class QRReaderTimeout(
    private val qrCodeReader: QRCodeReader,
) : CountDownTimer(1_000L, 500L) {
    override fun onTick(millisUntilFinished: Long) {
        // no-op
    }

    override fun onFinish() {
        qrCodeReader.detector?.detectionEnabled = true
    }
}
