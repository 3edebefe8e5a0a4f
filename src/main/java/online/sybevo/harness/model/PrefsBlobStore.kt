/*
 * Keeps named strings in SharedPreferences, one preference key per name.
 */
package online.sybevo.harness.model

import android.content.SharedPreferences

/**
 * [BlobStore] backed by plain [SharedPreferences].
 */
class PrefsBlobStore(private val prefs: SharedPreferences) : BlobStore {
    /**
     * apply() updates memory at once and writes to disk in the background, without reporting
     * success.
     */
    override fun put(name: String, value: String) { prefs.edit().putString(name, value).apply() }
    /**
     * Null means nothing is stored under this name.
     */
    override fun get(name: String): String? = prefs.getString(name, null)
    override fun remove(name: String) { prefs.edit().remove(name).apply() }
}
