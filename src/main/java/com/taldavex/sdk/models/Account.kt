/*
 * Wraps a `com.taldavex.kmp.models.Account` as the Android-facing account and converts between
 * this package's `Message`, `Credential`, `Claim` and `KeyValue` types and their KMP counterparts.
 * `Builder` validates the inputs, and the constructor then derives a preference namespace from the
 * environment, the sandbox flag and the storage path, creates the KMP account and routes its
 * request, response and message events to listeners. After that, `setup` makes sure a device id
 * exists, ties foreground and background events to the process lifecycle, and checks the account
 * once the network is reported online. Most methods delegate to the inner account and return an
 * empty, false or null default after `close` has cleared it.
 */
package com.taldavex.sdk.models

import app.account.AccountStore
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.taldavex.common.Environment
import com.taldavex.common.Logger
import com.taldavex.kmp.PreferenceManager
import com.taldavex.kmp.Utils
import com.taldavex.sdk.SelfSDK
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import network.NetworkAvailabilityChecker

/**
 * Only `Builder.build` can create an instance, because the constructor is private.
 */
class Account private constructor(
    private val context: Context,
    private val environment: Environment,
    private val sandbox: Boolean,
    private val storagePath: String
) {
    private val preferenceManager: PreferenceManager
    /**
     * Set to null by `close`. After that, every delegating method below returns its fallback value
     * instead of calling the KMP account.
     */
    private var account: com.taldavex.kmp.models.Account?
    private var onSignInComplete: ((String) -> Unit)? = null
    private var onRequest: ((Message) -> Unit)? = null
    private var onResponse: ((Message) -> Unit)? = null
    private var onMessage: ((Message) -> Unit)? = null
    /**
     * Callbacks keyed by request id. Registering the same id again replaces the earlier callback.
     */
    private val callbacks = mutableMapOf<String, ((Any) -> Unit)>()

    init {
        if (storagePath.isBlank()) {
            throw IllegalArgumentException("storagePath is required")
        }
        // The trailing slash is removed before hashing, so "/data/acc/" and "/data/acc" give the
        // same name. For example, a sandbox account yields "selfsdk_<env>_sandbox_<hash>", so each
        // environment, mode and path keeps separate preferences.
        val preferencePath = "selfsdk_${environment.name}_${if(sandbox) "sandbox" else "prod"}_${Utils.sha3(storagePath.removeSuffix("/").encodeToByteArray())}"
        Logger.d("preference path: $preferencePath")

        preferenceManager = PreferenceManager(context, preferencePath)

        this.account = com.taldavex.kmp.models.Account(
            preferenceManager,
            com.taldavex.common.Environment.valueOf(environment.name),
            sandbox,
            storagePath
        )

        // The handlers read the listener fields at event time, so listeners set after construction
        // still receive events.
        this.account?.setOnRequest {
            val msg = Message.fromKMP(it)
            onRequest?.invoke(msg)
        }
        this.account?.setOnResponse {
            val msg = Message.fromKMP(it)
            onResponse?.invoke(msg)
            Logger.d("[account ${this.hashCode()}] sandbox:$sandbox callbacks ${callbacks.keys.toList()}")
            // Only these two response types are matched to per-request callbacks. Each runs after
            // the general `onResponse` listener, and only if a callback was registered under the
            // message's request id.
            if (msg is VerificationResponse) {
                val cb = callbacks[msg.requestId()]
                cb?.invoke(msg)
            } else if (msg is SecurityCodeResponse) {
                val cb = callbacks[msg.requestId()]
                cb?.invoke(msg)
            }
        }
        this.account?.setOnMessage {
            val msg = Message.fromKMP(it)
            onMessage?.invoke(msg)
        }
        Logger.d("[account ${this.hashCode()}] android-sdk init account sandbox:$sandbox")
        // Runs last so that the event handlers are already installed when `setup` starts the
        // account check.
        setup()
    }

    private fun setup() {
        val savedDeviceId = preferenceManager.deviceId
        SelfSDK.logDebug("savedDeviceId: $savedDeviceId")

        // A device id is generated only when none is saved. `runBlocking` holds the calling thread
        // until it is stored, so the id exists before the constructor returns.
        if (savedDeviceId.isNullOrEmpty()) {
            runBlocking {
                val new = UUID.randomUUID().toString()
                if (new.length > 0) preferenceManager.saveDeviceId(new)
                SelfSDK.logDebug("deviceId: $new")
            }
        }

        // Registered on the main dispatcher because androidx `Lifecycle.addObserver` must be
        // called on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val lifecycleObserver = LifecycleEventObserver { source, event ->
                SelfSDK.logDebug("ProcessLifecycleOwner onStateChanged: $event")
                when (event) {
                    // `ProcessLifecycleOwner` sends ON_START when the app's first activity starts
                    // and ON_STOP when the last one stops. These are forwarded as foreground and
                    // background to the account, in the observer source's `lifecycleScope`.
                    Lifecycle.Event.ON_START -> {
                        source.lifecycleScope.launch {
                            account?.onForeground()
                        }
                    }

                    Lifecycle.Event.ON_STOP -> {
                        source.lifecycleScope.launch {
                            account?.onBackground()
                        }
                    }

                    else -> {}
                }
            }
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }

        // `checkAccount` runs only when the availability callback reports online. An offline
        // result does nothing here.
        CoroutineScope(Dispatchers.IO).launch {
            NetworkAvailabilityChecker.checkAvailability(context) { isOnline ->
                if (isOnline) {
                    SelfSDK.logDebug("checkAccount sandbox:$sandbox")
                    account?.checkAccount()
                }
            }
        }
    }

    /**
     * A null or empty address skips both the `AccountStore` save and the sign-in listener.
     */
    private fun setupAfterRegisterAccount(address: String?) {
        if (address.isNullOrEmpty()) { return }
        AccountStore.saveAccount(context, environment, address, storagePath)
        onSignInComplete?.invoke(address)
    }

    /**
     * Returns an empty list once the account is closed.
     */
    suspend internal fun verifySelfieImage(
        selfieImage: ByteArray, properties: Map<String, String>
    ): List<Credential> {
        return account?.verifySelfieImage(selfieImage, properties)?.map { Credential.fromKMP(it) } ?: emptyList()
    }

    fun setOnInfoRequest(onInfoRequest: ((String) -> (Any))?) {
        account?.setOnInfoRequest(onInfoRequest)
    }

    fun setOnInfoResponse(onInfoResponse: (String, Map<String, Any>) -> Unit) {
        account?.setOnInfoResponse(onInfoResponse)
    }

    fun setOnStatusListener(onStatus: ((Long) -> Unit)?) {
        account?.setOnStatus(onStatus)
    }

    fun setOnRelayConnectListener(onRelayConnect: (() -> Unit)?) {
        account?.setOnRelayConnect(onRelayConnect)
    }

    fun setOnMessageListener(onMessage: ((Message) -> Unit)?) {
        this.onMessage = onMessage
    }

    fun setOnRequestListener(onRequest: ((Message) -> Unit)?) {
        this.onRequest = onRequest
    }

    fun setOnResponseListener(onResponse: ((Message) -> Unit)?) {
        this.onResponse = onResponse
    }

    /**
     * The callback fires from the `setOnResponse` handler when a `VerificationResponse` or
     * `SecurityCodeResponse` carries this request id.
     */
    fun addResponseListenerForRequest(id: String, responseCallback: (Any) -> Unit) {
        callbacks[id] = responseCallback
        Logger.d("[account ${this.hashCode()}] sandbox:$sandbox add callbacks ${callbacks.keys.toList()}")
    }

    internal fun setOnSignInCompleteListener(onComplete: ((String) -> Unit)?) {
        onSignInComplete = onComplete
    }

    /**
     * The `return` inside `run` exits `register` itself with the KMP result. `?: false` applies
     * only when the account is null. On success, the address is saved and the sign-in listener is
     * called.
     */
    suspend fun register(selfieImage: ByteArray, credentials: List<Credential>): Boolean {
        return account?.run {
            val result = register(selfieImage, credentials.map { it.toKMP() })
            if (result) setupAfterRegisterAccount(address())
            return result
        } ?: false
    }

    /**
     * The same flow as the credential overload, but the presentation bytes and target address are
     * passed through unchanged.
     */
    suspend fun register(selfieImage: ByteArray, forAddress: String, presentation: ByteArray): Boolean {
        return account?.run {
            val result = register(selfieImage, forAddress, presentation)
            if (result) setupAfterRegisterAccount(address())
            return result
        } ?: false
    }

    fun registered(): Boolean {
        return account?.registered() ?: false
    }

    /**
     * An empty byte array means the account is closed or the KMP call returned null.
     */
    fun presentationForAddress(forAddress: String, credentials: List<Credential>): ByteArray {
        return account?.presentationForAddress(forAddress, credentials.map { it.toKMP() }) ?: ByteArray(0)
    }

    fun aliasCredential(identifierAddress: String, info: Map<String, String>): ByteArray {
        return account?.aliasCredential(identifierAddress, info) ?: ByteArray(0)
    }

    fun generateAddress(): String {
        return account?.generateAddress() ?: ""
    }

    suspend fun send(message: Message, onAcknowledgement: ((String, Throwable?) -> Unit)? = null) {
        account?.send(message.toKMP(), onAcknowledgement)
    }

    // credentials

    fun credentials(): List<Credential> {
        return account?.credentials()?.map { Credential.fromKMP(it) } ?: emptyList()
    }

    fun credentialsByType(): List<CredentialsByType> {
        return account?.credentialsByType()?.map { CredentialsByType(it.types, it.credentials.map { credential -> Credential.fromKMP(credential) }) } ?: emptyList()
    }

    fun lookUpCredentials(claims: List<Claim>): List<Credential> {
        return account?.lookUpCredentials(claims.map { it.toKMP() })?.map { Credential.fromKMP(it) } ?: emptyList()
    }

    fun credential(subject: String, value: String): Credential? {
        return account?.credential(subject, value)?.let { Credential.fromKMP(it) }
    }

    /**
     * The KMP backup writes into `cacheDir`. An empty returned path is treated as no backup,
     * giving an empty array. Otherwise the directory is zipped by `SelfSDK` and its bytes are
     * returned.
     */
    suspend fun backup(): ByteArray {
        val path = context.cacheDir.absolutePath
        val dir: File? = account?.backup(path)?.let { if(it.isNotEmpty()) File(it) else null }
        if (dir != null) {
            val file = SelfSDK.zipBackupDirectory(File(path), dir)
            return file?.readBytes() ?: ByteArray(0)
        }

        return ByteArray(0)
    }

    suspend fun restore(data: ByteArray, selfieImage: ByteArray ): List<Credential> {
        // The epoch-seconds suffix separates input files written in different seconds, for example
        // "self_backup_1700000000".
        val backupFileName = "self_backup_${Clock.System.now().epochSeconds}"
        val inputZipFile = File(context.cacheDir.absolutePath, backupFileName)
        inputZipFile.writeBytes(data)
        val outputDir = File(context.cacheDir, "backup_extracted")
        // Clears any earlier extraction so that old files are not mixed into the restored account.
        if (outputDir.exists()) {
            outputDir.deleteRecursively()
        }
        val accountPath = SelfSDK.unzipBackupFile(outputDir, inputZipFile)
        val result = account?.restore(accountPath.absolutePath, selfieImage)?.map { Credential.fromKMP(it) }
        // Runs even if restore yielded null. A null or empty address then makes
        // `setupAfterRegisterAccount` return without saving.
        setupAfterRegisterAccount(account?.address())

        // The temporary zip and the extracted directory are removed only after the restore call
        // has returned.
        inputZipFile.delete()
        outputDir.deleteRecursively()

        return result ?: emptyList()
    }

    fun store(keyValue: KeyValue) { account?.store(keyValue.toKMP()) }

    fun get(key: String, credentials: List<Credential> ): KeyValue? {
        return account?.get(key, credentials.map { it.toKMP() })?.let { KeyValue.fromKMP(it) }
    }

    /**
     * The KMP account is closed first and then cleared, so later calls fall back to defaults.
     */
    suspend fun close() {
        account?.close()
        account = null
    }

    internal val settings: Map<String, String>
        get() = account?.getSettings() ?: emptyMap()

    internal fun getSetting(key: String): String? {
        return account?.getSetting(key)
    }

    internal fun saveSetting(key: String, value: String) {
        account?.saveSetting(key, value)
    }

    internal fun removeSetting(key: String): Boolean {
        return account?.removeSetting(key) ?: false
    }

    suspend fun qrCode(): ByteArray {
        return account?.qrCode() ?: ByteArray(0)
    }

    suspend fun connectWith(scannedCode: ByteArray) {
        // Returns Unit without doing anything when the account is closed.
        return account?.connectWith(scannedCode) ?: Unit
    }

    internal suspend fun openInbox(): String {
        return account?.openInbox() ?: ""
    }

    suspend fun connectWith(address: String, info: Map<String, Any>): String {
        return account?.connectWith(address, info) ?: ""
    }

    fun decryptNotification(forAddress: String, payload: String): Notification? {
        return account?.decryptNotification(forAddress, payload)?.let { Notification.fromKMP(it) }
    }

    /**
     * Collects the four required values. `build` throws if any of them is unset.
     */
    class Builder {
        private var context: Context? = null
        private var environment: Environment? = null
        private var sandbox: Boolean? = null
        private var storagePath: String? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setEnvironment(environment: Environment): Builder {
            this.environment = environment
            return this
        }

        fun setSandbox(sandbox: Boolean): Builder {
            this.sandbox = sandbox
            return this
        }

        fun setStoragePath(storagePath: String): Builder {
            this.storagePath = storagePath
            return this
        }

        /**
         * Checks run in order: context, environment, sandbox, storage path. The first missing
         * value decides the exception message. `sandbox` has no default and must be set
         * explicitly.
         */
        fun build(): Account {
            val safeContext = context ?: throw IllegalArgumentException("context is required")
            val safeEnvironment =
                environment ?: throw IllegalArgumentException("environment is required")
            val safeSandbox = sandbox ?: throw IllegalArgumentException("sandbox is required")
            val safeStoragePath =
                storagePath?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("storagePath is required")

            // The storage path must already exist on disk. It is never created here.
            if (!File(safeStoragePath).exists()) {
                throw IllegalArgumentException("storagePath needs to exist")
            }

            return Account(safeContext, safeEnvironment, safeSandbox, safeStoragePath)
        }
    }

    companion object {
        /**
         * Decodes scanned QR data without needing an `Account` instance, and returns null when the
         * KMP decoder returns null.
         */
        suspend fun qrCode(data: ByteArray): DiscoveryData? {
            return com.taldavex.kmp.models.Account.qrCode(data)?.let { DiscoveryData.fromKMP(it) }
        }
    }
}
