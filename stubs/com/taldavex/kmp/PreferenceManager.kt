// Stand-in for the core library's PreferenceManager (the core library is not served on Maven Central):
// the device-wide values of one account instance, kept in the Android shared preferences named `name`.
package com.taldavex.kmp

import android.content.Context

class PreferenceManager(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    val deviceId: String?
        get() = preferences.getString("deviceId", null)

    fun saveDeviceId(id: String) {
        preferences.edit().putString("deviceId", id).commit()
    }
}
