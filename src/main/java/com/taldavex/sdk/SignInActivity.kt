/*
 * Hosts the sign-in screen. It inflates its layout, then runs a SignInCoroutine for the launching
 * intent, and again for each later intent delivered to the running instance.
 */
package com.taldavex.sdk

import app.account.SignInCoroutine
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.taldavex.sdk.databinding.ActivitySignInBinding
import kotlinx.coroutines.launch

class SignInActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySignInBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Launched in lifecycleScope, so sign-in work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            SignInCoroutine(this@SignInActivity, this@SignInActivity.intent).signIn()
        }
    }

    /**
     * Sign-in uses the intent parameter; the activity's own intent is not replaced here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            SignInCoroutine(this@SignInActivity, intent).signIn()
        }
    }
}
