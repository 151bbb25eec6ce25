/*
 * Builds the phone flow's route names by appending fixed suffixes to one prefix, e.g. "a" gives
 * "a_phone_intro".
 */
package com.taldavex.sdk.ui

data class PhoneRoute(private val prefix: String) {
    val PhoneIntro = prefix + "_phone_intro"
    val PhoneEnterNumber = prefix + "_phone_enter_number"
    val PhoneEnterCode = prefix + "_phone_enter_code"
    val PhoneFailed = prefix + "_phone_failed"
}
