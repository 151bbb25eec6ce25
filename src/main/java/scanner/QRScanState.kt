package scanner

/** What the QR reader reports to its screen: still looking, decoded, or failed. */
enum class QRScanState { Info, Error, Success }
