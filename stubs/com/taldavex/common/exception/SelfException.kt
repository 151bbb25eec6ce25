// Stand-in for the common library's SelfException (not served on Maven Central).
package com.taldavex.common.exception

class SelfException(message: String) : Exception(message)
