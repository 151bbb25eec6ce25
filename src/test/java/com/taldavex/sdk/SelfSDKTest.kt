/*
 * Covers SDK-level helpers: splitting and joining a backup key, the integrity token fetch, how
 * AccountStore records accounts, and rebuilding a saved account through SignInActivity.
 */
package com.taldavex.sdk

import android.content.Intent
import androidx.preference.PreferenceManager
import app.account.AccountStore
import com.taldavex.common.Environment
import com.taldavex.sdk.models.chat
import com.taldavex.sdk.models.context
import com.taldavex.sdk.models.newAccount
import com.taldavex.sdk.models.registeredAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfSDKTest {

    @Test
    fun j6KeysSplitInThreeAndJoinOnlyAllTogether() {
        val key = ByteArray(32) { it.toByte() }
        val pieces = DivideBackupKeysRef(SelfSDK)(key)
        assertEquals(3, pieces.size)
        pieces.forEach { assertFalse(it.contentEquals(key)) }
        val combine = CombineBackupKeysRef(SelfSDK)
        assertArrayEquals(key, combine(pieces[0], pieces[1], pieces[2]))
        // A third piece from a second split of the same key does not fit the first two, so two
        // splits of one key differ.
        assertFalse(combine(pieces[0], pieces[1], DivideBackupKeysRef(SelfSDK)(key)[2]).contentEquals(key))
        // A piece of the wrong length is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { combine(pieces[0], pieces[1], ByteArray(3)) }
    }

    @Test
    fun j8TheIntegrityTokenIsSetOnlyWhenOneComes() = runBlocking {
        // A mutable map is passed so that fetch can add to it; it must come back unchanged when no
        // token arrives.
        val params = linkedMapOf("nonce" to "n")
        IntegrityTokenFetcher(context(), byteArrayOf(1, 2, 3), params).fetch()
        assertEquals(mapOf("nonce" to "n"), params) // the Play Integrity stand-in refuses
    }

    @Test
    fun accountStoreKeepsOneEntryPerAccountAsEnvironmentIdAndPath() {
        AccountStore.saveAccount(context(), Environment.production, "id1", "/data/a")
        AccountStore.saveAccount(context(), Environment.production, "id1", "/data/a")
        // Saving the same account twice leaves a single set entry with its fields joined by
        // semicolons, and loadAccounts splits it back into a triple.
        assertEquals(setOf("production;id1;/data/a"), PreferenceManager.getDefaultSharedPreferences(context()).getStringSet("AccountInfos", null))
        assertEquals(listOf(Triple("production", "id1", "/data/a")), AccountStore.loadAccounts(context()))
    }

    @Test
    fun j2SignInActivityBuildsTheSavedAccount() = runBlocking {
        val account = registeredAccount()
        // The second field of the saved entry is the account's address.
        val address = AccountStore.loadAccounts(context()).single().second
        account.close()
        val sender = newAccount()
        var error: Throwable? = null
        sender.send(chat(address, "hi")) { _, e -> error = e }
        assertNotNull(error) // nobody holds the address now

        Robolectric.buildActivity(SignInActivity::class.java, Intent(context(), SignInActivity::class.java).putExtra("sandbox", true)).setup()
        // The callback overwrites error on every send, so null here means this send went through
        // once the activity had rebuilt the account.
        sender.send(chat(address, "hi")) { _, e -> error = e }
        assertNull(error)
    }
}
