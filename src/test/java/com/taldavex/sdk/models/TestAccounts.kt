/*
 * Test helpers for the SDK tests. newAccount builds a development-environment account whose
 * storage is a temporary directory. registeredAccount also registers that account with the result
 * of verifying the fixed selfie bytes, and the other helpers give an account's QR address and a
 * chat message.
 */
package com.taldavex.sdk.models

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldavex.common.Environment
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

internal val selfie = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

internal fun context(): Context = ApplicationProvider.getApplicationContext()

/**
 * The default dir is evaluated on each call, so every account built without a dir gets its own
 * temporary directory and no stored state carries over between tests.
 */
internal fun newAccount(dir: File = Files.createTempDirectory("acct").toFile(), sandbox: Boolean = true): Account =
    Account.Builder().setContext(context()).setEnvironment(Environment.development).setSandbox(sandbox)
        .setStoragePath(dir.path).build()

/** A new account registered with the liveness credentials of its selfie. */
internal fun registeredAccount(): Account = newAccount().apply {
    // register runs only after verifySelfieImage has returned, and the assertion fails the test if
    // register returns false.
    runBlocking { assertTrue(register(selfie, verifySelfieImage(selfie, mapOf("requestId" to "r1")))) }
}

/** An address that reaches account, from its QR code. */
internal fun inboxOf(account: Account): String = runBlocking { Account.qrCode(account.qrCode())!!.address }

internal fun chat(to: String, text: String): ChatMessage = ChatMessage.Builder().setToIdentifier(to).setMessage(text).build()
