/*
 * Stores account records in default shared preferences as semicolon-joined strings in one string
 * set and reads them back as triples.
 */
package app.account

import android.content.Context
import androidx.preference.PreferenceManager

// Each entry under "AccountInfos" is stored as "environment;selfId;storagePath".
object AccountStore {
    fun loadAccounts(context: Context): ArrayList<Triple<String,String,String>> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val accounts = sharedPreferences.getStringSet("AccountInfos", setOf())?.toSet() ?: setOf()
        val out = ArrayList<Triple<String,String,String>>(accounts.count())
        accounts.forEach {
            val parts = it.split(";")
            // An entry with fewer than three parts throws IndexOutOfBoundsException.
            out.add(Triple(parts[0], parts[1], parts[2]))
        }

        return out
    }

    fun saveAccount(context: Context, environment: com.taldavex.common.Environment, selfId: String, storagePath: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The returned set must not be modified, so a copy is edited; an identical entry leaves
        // the set unchanged.
        val accounts = sharedPreferences.getStringSet("AccountInfos", setOf())?.toMutableSet()
        accounts?.add("${environment.name};$selfId;$storagePath")
        sharedPreferences.edit().putStringSet("AccountInfos", accounts).apply()
    }
}
