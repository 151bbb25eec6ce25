/*
 * Exposes the companion's combineBackupKeys as a function object by delegation.
 */
package com.taldavex.sdk

class CombineBackupKeysRef(private val receiver: SelfSDK.Companion) : (ByteArray, ByteArray, ByteArray) -> ByteArray by receiver::combineBackupKeys
