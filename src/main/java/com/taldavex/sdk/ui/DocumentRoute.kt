/*
 * Turns one prefix into the full set of route strings for the document flow, each being the prefix
 * followed by its own fixed suffix and computed once when the instance is built. The flow's route
 * classes keep an instance and pass these strings to navigate. As a data class, it compares,
 * hashes and prints by prefix alone, because the routes are body properties.
 */
package com.taldavex.sdk.ui

/**
 * Routes of the document flow: the prefix plus a fixed suffix each, so flows with different
 * prefixes never collide.
 */
data class DocumentRoute(private val prefix: String) {
    /**
     * Each suffix carries its own leading underscore, so the prefix needs none.
     */
    val documentCheckIntro = prefix + "_document_check_intro"
    val documentCheckChip = prefix + "_document_check_chip"
    val livenessCheckIntro = prefix + "_liveness_check_intro"
    val livenessCheck = prefix + "_liveness_check"
    val passportCheckIntro = prefix + "_passport_check_intro"
    val passportCaptureMRZIntro = prefix + "_passport_capture_mrz_intro"
    val passportCaptureMRZ = prefix + "_passport_capture_mrz"
    val passportEnterMRZ = prefix + "_passport_enter_mrz"
    /**
     * With prefix "doc", this is "doc_passport_nfc_scan".
     */
    val passportNFCScan = prefix + "_passport_nfc_scan"
    val passportVerification = prefix + "_passport_verification"
    val documentVerifying = prefix + "_document_verifying"
    val iDDocumentCheckIntro = prefix + "_id_document_check_intro"
    val iDDocumentCaptureFrontIntro = prefix + "_id_document_capture_front_intro"
    val iDDocumentCaptureFrontAuto = prefix + "_id_document_capture_front_auto"
    val iDDocumentCaptureFront = prefix + "_id_document_capture_front"
    val iDDocumentCaptureBackIntro = prefix + "_id_document_capture_back_intro"
    val iDDocumentCaptureBackAuto = prefix + "_id_document_capture_back_auto"
    val iDDocumentCaptureMRZ = prefix + "_id_document_capture_mrz"
    val iDDocumentEnterMRZ = prefix + "_id_document_enter_mrz"
    val iDDocumentScanNFC = prefix + "_id_document_scan_nfc"
    val iDDocumentVerification = prefix + "_id_document_verification"
    val documentFailed = prefix + "_document_failed"
    val documentSuccess = prefix + "_document_success"
}
