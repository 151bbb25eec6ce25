// Stand-in for the common library's BackupNotFoundException (not served on Maven Central).
package com.taldavex.common.exception

class BackupNotFoundException(message: String) : Exception(message)
