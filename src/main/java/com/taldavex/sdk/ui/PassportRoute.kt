package com.taldavex.sdk.ui

/**
 * Routes of the read-passport flow: the prefix plus a fixed suffix, so flows with different
 * prefixes never collide.
 */
data class PassportRoute(private val prefix: String) {
    val passportCheckIntro = prefix + "_passport_check_intro"
    val passportCheckChip = prefix + "_passport_check_chip"
    val passportCaptureMRZIntro = prefix + "_passport_capture_mrz_intro"
    val passportCaptureMRZ = prefix + "_passport_capture_mrz"
    val passportEnterMRZ = prefix + "_passport_enter_mrz"
    val passportNFCScan = prefix + "_passport_nfc_scan"
    val passportDetails = prefix + "_passport_details"
    val passportError = prefix + "_passport_error"
}
