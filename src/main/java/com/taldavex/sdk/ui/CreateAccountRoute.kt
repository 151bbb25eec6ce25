package com.taldavex.sdk.ui

/**
 * Prefixing keeps route names distinct per prefix, for example "a" gives
 * "a_create_account_creating".
 */
private data class CreateAccountRoute(private val prefix: String) {
    val CreateAccountEnterName: String = "${prefix}_create_account_enter_name"
    val CreateAccountCreating: String = "${prefix}_create_account_creating"
    val CreateAccountNotification: String = "${prefix}_create_account_notification"
}
