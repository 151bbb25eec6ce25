/*
 * Reads the stored accounts and, if any exist, builds an Account from the first record's
 * environment and storage path, taking the sandbox flag from the launching intent.
 */
package app.account

import android.content.Intent
import com.taldavex.sdk.SignInActivity
import com.taldavex.sdk.models.Account

@Suppress("RedundantSuspendModifier")
class SignInCoroutine(
    private val activity: SignInActivity,
    private val intent: Intent
) {
    suspend fun signIn() {
        val accounts = AccountStore.loadAccounts(activity)

        accounts.firstOrNull()?.also { accountInfo ->
            val environment =
                com.taldavex.common.Environment.valueOf(accountInfo.first)
            val storagePath = accountInfo.third
            Account.Builder()
                .setContext(activity)
                .setEnvironment(environment)
                .setSandbox(intent.getBooleanExtra("sandbox", false))
                .setStoragePath(storagePath)
                .build()
        }
    }
}
