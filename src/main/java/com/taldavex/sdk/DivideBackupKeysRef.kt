/*
 * Exposes the companion's divideBackupKeys as a function object by delegation.
 */
package com.taldavex.sdk

class DivideBackupKeysRef(private val receiver: SelfSDK.Companion) : (ByteArray) -> List<ByteArray> by receiver::divideBackupKeys
