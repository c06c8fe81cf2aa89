/*
 * Stores string values in an encrypted SharedPreferences file through a single lazily created
 * instance. The preferences handle lives in the companion and is set only while getInstance builds
 * the first instance, so getInstance must run before save, get or remove, or those calls throw
 * because the lateinit field is unset. Keys are encrypted with AES256-SIV and values with
 * AES256-GCM under a master key.
 */
package com.calsanex.plugin

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedStorage {

    companion object{
        @Volatile
        private var instance:EncryptedStorage?=null
        private lateinit var sharedPreferences: SharedPreferences

        fun getInstance(context: Context):EncryptedStorage{
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check stops two racing threads from each building one.
            return instance ?: synchronized(this){
                instance ?: EncryptedStorage().also {
                    it.initEncryptedSharedPreference(context)
                    // The instance is published only after initialization, so other threads never
                    // get one whose preferences are unset.
                    instance = it
                }
            }
        }
    }

    private fun initEncryptedSharedPreference(context: Context,preferenceName:String="UKG_READY_SHARED_PREFS") {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        sharedPreferences = EncryptedSharedPreferences.create(
            context,
            preferenceName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Passing a null value removes the alias. apply commits in memory at once and writes to disk
     * in the background.
     */
    fun save(alias: String, value: String?){
        val editor = sharedPreferences.edit()
        editor.putString(alias, value)
        editor.apply()
    }

    fun get(alias: String):String?{
        // Returns null when the alias was never saved or was removed.
        return sharedPreferences.getString(alias, null)
    }

    fun remove(alias: String){
        val editor = sharedPreferences.edit()
        editor.remove(alias)
        editor.apply()
    }
}
