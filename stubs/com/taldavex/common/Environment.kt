// Stand-in for the common library's Environment (not served on Maven Central): the deployment stage an account runs against.
package com.taldavex.common

enum class Environment {
    development, staging, production
}
