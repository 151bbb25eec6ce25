package com.taldavex.sdk

import com.taldavex.common.Logger
import java.io.File
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class SelfSDK {
    companion object {
        /**
         * Debug output of the whole SDK; a host may replace it with its own logger.
         */
        var logDebug: (String) -> Unit = { Logger.d(it) }

        /**
         * Zips every file under dir into "<dir name>.zip" in baseDir, entries named relative to baseDir.
         * Null when dir is not a directory.
         */
        fun zipBackupDirectory(baseDir: File, dir: File): File? {
            if (!dir.isDirectory) return null
            val zip = File(baseDir, "${dir.name}.zip")
            ZipOutputStream(zip.outputStream()).use { out ->
                dir.walkTopDown().filter { it.isFile }.forEach { file ->
                    out.putNextEntry(ZipEntry(file.relativeTo(baseDir).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            return zip
        }

        /**
         * Extracts zip into outputDir and returns the backed-up directory: the zip's single top-level
         * folder, or outputDir itself when the entries do not share one.
         */
        fun unzipBackupFile(outputDir: File, zip: File): File {
            outputDir.mkdirs()
            val tops = mutableSetOf<String>()
            ZipInputStream(zip.inputStream()).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    val target = File(outputDir, entry.name)
                    tops.add(entry.name.substringBefore('/'))
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        target.outputStream().use { input.copyTo(it) }
                    }
                    entry = input.nextEntry
                }
            }
            val top = tops.singleOrNull()?.let { File(outputDir, it) }
            return if (top != null && top.isDirectory) top else outputDir
        }

        /**
         * Splits a backup key into three XOR shares: two random pieces and the key XOR both. Any one or
         * two pieces are uniformly random; all three give the key back (combineBackupKeys).
         */
        fun divideBackupKeys(key: ByteArray): List<ByteArray> {
            val random = SecureRandom()
            val first = ByteArray(key.size).also { random.nextBytes(it) }
            val second = ByteArray(key.size).also { random.nextBytes(it) }
            val third = ByteArray(key.size) { (key[it].toInt() xor first[it].toInt() xor second[it].toInt()).toByte() }
            return listOf(first, second, third)
        }

        fun combineBackupKeys(first: ByteArray, second: ByteArray, third: ByteArray): ByteArray {
            require(first.size == second.size && second.size == third.size) { "backup key pieces differ in length" }
            return ByteArray(first.size) { (first[it].toInt() xor second[it].toInt() xor third[it].toInt()).toByte() }
        }
    }
}
