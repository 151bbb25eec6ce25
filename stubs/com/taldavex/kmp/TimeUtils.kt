// Stand-in for the core library's TimeUtils (the core library is not served on Maven Central): the clock.
package com.taldavex.kmp

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

object TimeUtils {
    fun now(): Instant = Clock.System.now()
}
