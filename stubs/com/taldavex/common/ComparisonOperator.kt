// Stand-in for the common library's ComparisonOperator (not served on Maven Central): how a claim's
// value is compared when credentials are looked up (com.taldavex.kmp.models.Account.lookUpCredentials).
package com.taldavex.common

enum class ComparisonOperator {
    equal, notEqual, greater, greaterOrEqual, less, lessOrEqual
}
