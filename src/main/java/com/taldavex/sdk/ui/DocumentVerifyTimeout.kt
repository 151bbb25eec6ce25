/*
 * Starts verification once, then counts seconds until a limit and sends the user to the failure
 * route if verification has not completed by then. The shared isVerifyCalled flag stops verify
 * from starting again when run is relaunched. timeoutTicks is kept in Compose state, so a relaunch
 * carries on the count instead of restarting it.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.models.Account
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DocumentVerifyTimeout(
    private val isVerifyCalled: MutableState<Boolean>,
    private val isDevMode: () -> Boolean,
    private val account: () -> Account,
    private val isVerifyCompletion: MutableState<Boolean>,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val timeoutTicks: MutableIntState
) {
    suspend fun run() {
        if (!isVerifyCalled.value){
            SelfSDK.logDebug("verify called:${isVerifyCalled.value}")
            verify(
                isDevMode = isDevMode,
                account = account,
                isVerifyCompletion = isVerifyCompletion,
                navController = navController,
                routes = routes
            )
            isVerifyCalled.value = true
        }

        while (true) {
            // Sixty ticks of about one second each give roughly a one-minute limit; resuming at 45
            // leaves fifteen more waits.
            if (timeoutTicks.intValue >= 60){
                SelfSDK.logDebug("passport verification timeout ${timeoutTicks.intValue} - verifyCompletion:${isVerifyCompletion.value}")
                if (timeoutTicks.intValue >= 60 && !isVerifyCompletion.value) {
                    withContext(Dispatchers.Main) {
                        navController.navigate(routes.documentFailed)
                    }
                }
                // The loop ends here once the limit is reached, whether or not it navigated.
                return
            }

            delay(1.seconds)
            timeoutTicks.intValue += 1
        }
    }
}
