package mrz

/** What the MRZ reader reports to its screen: still looking, read, or failed. */
enum class MrzScanStatus { Info, Success, Error }
