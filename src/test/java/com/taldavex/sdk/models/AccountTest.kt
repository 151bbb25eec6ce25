/*
 * Walks Account through its life with the package's newAccount, registeredAccount, selfie and
 * context helpers. It covers builder checks and the saved device id, registration and sign-in
 * reporting, credentials and stored values, QR connections with background notifications, and
 * backup and restore. Several tests read AccountStore to see which accounts were saved, and the QR
 * test drives ProcessLifecycleOwner by hand to move the app between foreground and background.
 */
package com.taldavex.sdk.models

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import android.os.Looper
import app.account.AccountStore
import com.taldavex.common.ComparisonOperator
import com.taldavex.common.Environment
import com.taldavex.kmp.PreferenceManager
import com.taldavex.kmp.Utils
import com.taldavex.kmp.models.Network
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Test
    fun j1BuilderChecksEachFieldSavesTheDeviceIdAndCloseGivesDefaults() {
        val dir = Files.createTempDirectory("acct").toFile()
        // Returns the message of the IllegalArgumentException that build throws.
        fun message(builder: Account.Builder) = assertThrows(IllegalArgumentException::class.java) { builder.build() }.message
        // Each of these builders leaves out or spoils one field, and the message names that field.
        assertEquals("context is required", message(Account.Builder().setEnvironment(Environment.staging).setSandbox(true).setStoragePath(dir.path)))
        assertEquals("environment is required", message(Account.Builder().setContext(context()).setSandbox(true).setStoragePath(dir.path)))
        assertEquals("sandbox is required", message(Account.Builder().setContext(context()).setEnvironment(Environment.staging).setStoragePath(dir.path)))
        // A blank storage path counts as missing.
        assertEquals("storagePath is required", message(Account.Builder().setContext(context()).setEnvironment(Environment.staging).setSandbox(true).setStoragePath(" ")))
        // A path that does not exist gets a message of its own.
        assertEquals("storagePath needs to exist", message(Account.Builder().setContext(context()).setEnvironment(Environment.staging).setSandbox(true).setStoragePath(File(dir, "no").path)))

        val account = newAccount(dir)
        // The preferences name joins environment and sandbox, then the SHA3 of the storage path's
        // bytes.
        val preferences = "selfsdk_development_sandbox_${Utils.sha3(dir.path.encodeToByteArray())}"
        val deviceId = PreferenceManager(context(), preferences).deviceId
        assertFalse(deviceId.isNullOrEmpty())
        // java.io.File drops the trailing separator, so the path, and with it the hash, is
        // unchanged.
        newAccount(File(dir.path + "/")) // the trailing slash names the same preferences: the id is kept
        assertEquals(deviceId, PreferenceManager(context(), preferences).deviceId)

        runBlocking {
            assertTrue(account.register(selfie, account.verifySelfieImage(selfie, emptyMap())))
            // After close, each query below returns an empty value and register fails.
            account.close()
            assertFalse(account.registered())
            assertEquals(emptyList<Credential>(), account.credentials())
            assertEquals("", account.generateAddress())
            assertEquals(0, account.backup().size)
            assertFalse(account.register(selfie, emptyList()))
        }
    }

    @Test
    fun j2RegisterSavesTheAccountAndReportsSignIn() = runBlocking {
        val account = newAccount()
        var signedIn: String? = null
        account.setOnSignInCompleteListener { signedIn = it }
        // A verification made on different or empty image bytes does not let register succeed with
        // the selfie.
        assertFalse(account.register(selfie, account.verifySelfieImage(byteArrayOf(9), emptyMap()))) // other selfie
        assertFalse(account.register(selfie, account.verifySelfieImage(byteArrayOf(), emptyMap())))
        assertTrue(account.register(selfie, account.verifySelfieImage(selfie, emptyMap())))
        assertTrue(account.registered())
        // Registering saves exactly one AccountStore entry, and its second field is the id that
        // the sign-in listener received.
        val saved = AccountStore.loadAccounts(context()).single()
        assertEquals("development", saved.first)
        assertEquals(signedIn, saved.second)

        // a second device registers for an address it generated, with the first one's presentation
        val device = newAccount()
        val address = device.generateAddress()
        // A presentation made for another address is refused; one made for this device's address
        // is accepted and copies the credential types.
        assertFalse(device.register(selfie, address, account.presentationForAddress("other", account.credentials())))
        assertTrue(device.register(selfie, address, account.presentationForAddress(address, account.credentials())))
        assertTrue(device.registered())
        assertEquals(account.credentials().map { it.types() }, device.credentials().map { it.types() })
        assertTrue(AccountStore.loadAccounts(context()).any { it.second == address })
    }

    @Test
    fun j4CredentialsAreAnsweredFromWhatTheAccountHolds() = runBlocking {
        val account = registeredAccount()
        val mrz = "P<UTOERIKSSON<<ANNA<MARIA"
        // error starts out non-null, so the null check below shows that the callback ran and
        // reported no error.
        var error: Exception? = Exception("no answer")
        com.taldavex.sdk.ui.verifyDocument(account, byteArrayOf(1), byteArrayOf(2), selfie, mrz) { error = it }
        assertNull(error)

        // After the document check, the account holds two credential groups, one for each type.
        assertEquals(setOf(listOf("LivenessCredential"), listOf("IdentityCardCredential")), account.credentialsByType().map { it.types }.toSet())
        // Builds a claim on the documentMrz subject of identity card credentials.
        fun claim(value: String) = Claim.Builder().setTypes(listOf("IdentityCardCredential")).setSubject("documentMrz").setValue(value).build()
        assertEquals(listOf("IdentityCardCredential"), account.lookUpCredentials(listOf(claim(mrz))).single().types())
        // A different MRZ value matches nothing.
        assertTrue(account.lookUpCredentials(listOf(claim("P<UTOOTHER"))).isEmpty())
        assertNotNull(account.credential("documentMrz", mrz))
        assertNull(account.credential("documentMrz", "x"))
        assertEquals(2, account.credentials().size)
        // Issued claims name their operator.
        assertEquals(listOf(ComparisonOperator.equal), account.credentials().flatMap { it.claims() }.map { it.comparisonOperator() }.distinct())
        assertTrue(account.aliasCredential("alias", mapOf("name" to "Anna")).decodeToString().contains("alias"))
        // Each call generates a new address.
        assertNotEquals(account.generateAddress(), account.generateAddress())
    }

    @Test
    fun j5StoredValuesComeBackAndSensitiveOnesOnlyWithACredential() {
        val account = registeredAccount()
        account.store(KeyValue.Builder().setKey("name").setValue("Anna").setMime("text/plain").build())
        account.store(KeyValue.Builder().setKey("pin").setValue("1234").setSensitive(true).build())
        // Plain values come back without any credential.
        assertEquals("Anna", account.get("name", emptyList())!!.value())
        // A value stored as sensitive is withheld when no credentials are passed and returned once
        // the account's credentials are.
        assertNull(account.get("pin", emptyList()))
        assertEquals("1234", account.get("pin", account.credentials())!!.value())
        assertNull(account.get("missing", account.credentials()))
    }

    @Test
    fun j7ConnectsByQrCodeAndReadsANotification() = runBlocking {
        val a = registeredAccount()
        val b = newAccount()
        // b's QR code bytes parse back into its request id, address and sandbox flag; bytes that
        // are not a code give null.
        val code = b.qrCode()
        val data = Account.qrCode(code)!!
        assertTrue(data.sandbox)
        assertNull(Account.qrCode("not a code".encodeToByteArray()))

        var toB: Map<String, Any>? = null
        var toA: Map<String, Any>? = null
        b.setOnInfoRequest { mapOf("name" to "B") }
        b.setOnInfoResponse { _, info -> toB = info }
        a.setOnInfoResponse { _, info -> toA = info }
        // Connecting answers both ways: b gets a's info carrying the code's request id, and a gets
        // the info that b's handler returns.
        a.connectWith(code)
        assertEquals(data.requestId, toB!!["requestId"])
        assertEquals("B", toA!!["name"])
        // A non-sandbox account may not connect with a sandbox code.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { newAccount(sandbox = false).connectWith(b.qrCode()) } }
        assertTrue(a.connectWith(data.address, mapOf("k" to "v")).isNotEmpty())

        // in the background a message only leaves a sealed push, read with decryptNotification
        shadowOf(Looper.getMainLooper()).idle()
        // The process lifecycle is driven by hand: ON_START and then ON_STOP put the app in the
        // background before a sends.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val got = mutableListOf<Message>()
        b.setOnMessageListener { got += it }
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        a.send(chat(data.address, "hello"))
        // While in the background, the message is not handed to b's listener; instead it leaves
        // one push for b's address.
        assertTrue(got.isEmpty())
        val payload = Network.pushesFor(data.address).single()
        val notification = b.decryptNotification(data.address, payload)!!
        assertEquals("hello", notification.message())
        assertEquals("ChatMessage", notification.type())
        // Only the addressee can open the push: a gets null.
        assertNull(a.decryptNotification(data.address, payload))
        // Returning to the foreground delivers the held message to the listener, with the same
        // sender as the notification.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals("hello", (got.single() as ChatMessage).message())
        assertEquals(notification.fromIdentifier(), got.single().fromIdentifier())
    }

    @Test
    fun j6BackupRestoresIntoAFreshAccount() = runBlocking {
        val account = registeredAccount()
        account.store(KeyValue.Builder().setKey("name").setValue("Anna").build())
        val zip = account.backup()
        // A ZIP archive starts with the bytes PK.
        assertArrayEquals("PK".encodeToByteArray(), zip.copyOf(2))

        val fresh = newAccount()
        // Bytes that are not a backup throw BackupNotFoundException and leave the fresh account
        // unregistered.
        assertThrows(com.taldavex.common.exception.BackupNotFoundException::class.java) {
            runBlocking { fresh.restore("not a zip".encodeToByteArray(), selfie) }
        }
        assertFalse(fresh.registered())
        // restore returns the credentials it brought back; they must match the original's types,
        // and stored values come back with them.
        val restored = fresh.restore(zip, selfie)
        assertEquals(account.credentials().map { it.types() }, restored.map { it.types() })
        assertTrue(fresh.registered())
        assertEquals("Anna", fresh.get("name", emptyList())!!.value())
        // The original account and the restored one each have their own AccountStore entry.
        assertEquals(2, AccountStore.loadAccounts(context()).size)
    }
}
