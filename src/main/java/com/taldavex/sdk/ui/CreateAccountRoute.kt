/*
 * Builds the create-account route strings by joining the prefix to fixed suffixes; for example,
 * prefix "abc" gives "abc_create_account_enter_name".
 */
package com.taldavex.sdk.ui

internal data class CreateAccountRoute(private val prefix: String) {
    val createAccountEnterName: String = "${prefix}_create_account_enter_name"
    val createAccountCreating: String = "${prefix}_create_account_creating"
    val createAccountNotification: String = "${prefix}_create_account_notification"
}
