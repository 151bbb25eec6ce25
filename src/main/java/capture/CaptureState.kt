package capture

/** What the document capture reports to its screen: still looking, captured, or failed. */
enum class CaptureState { Info, Success, Error }
