package com.taldavex.sdk.ui

/**
 * No-op action that does nothing.
 */
class PassportEmptyAction() {
    /**
     * Returns at once; usable wherever a no-argument suspend action is expected.
     */
    suspend operator fun invoke() {
        // Do nothing
    }
}
