/*
 * Keeps one process-wide SharedPreferences whose keys and values are encrypted, opened by init
 * with an AES-GCM master key from the Android keystore. init must run before edit or get, because
 * preference is lateinit and reading it earlier throws UninitializedPropertyAccessException.
 * Writes go through edit, whose block usually calls the putValue extension, and reads go through
 * get. Both pick the typed SharedPreferences call from the reified type's simple name.
 */
package com.garrilio.preference

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object PreferenceManager {
    /**
     * PublishedApi lets the public inline edit and get reach this internal field, and the private
     * setter means only init can replace it.
     */
    @PublishedApi
    internal lateinit var preference: SharedPreferences
        private set

    // Creates the encrypted preference store
    fun init(context: Context, name: String = "Data Preference") {
        // The master key is used for both encryption and decryption, in GCM mode with no padding.
        val keyGenParameterSpec = KeyGenParameterSpec
            .Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE)
            .build()

        val master =
            MasterKey.Builder(context.applicationContext).setKeyGenParameterSpec(keyGenParameterSpec)
                .build()

        // Calling init again replaces the store, and a different name opens a separate preference
        // file.
        preference = EncryptedSharedPreferences.create(
            context.applicationContext,
            name,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Runs the block on an editor, then applies or commits the changes
    inline fun edit(isApply: Boolean = true, block: (editor: Editor) -> Unit) {
        val edit = preference.edit()
        block(edit)
        // apply returns at once and writes in the background, while commit writes synchronously;
        // its Boolean result is discarded here.
        if (isApply) {
            edit.apply()
        } else {
            edit.commit()
        }
    }

    inline fun <reified T> Editor.putValue(key: String, content: T) {
        // Dispatch is by the simple class name of T; like get, a T with any other name throws.
        when (T::class.simpleName) {
            Int::class.simpleName -> putInt(key, content as Int)
            String::class.simpleName -> putString(key, content as String)
            Long::class.simpleName -> putLong(key, content as Long)
            Float::class.simpleName -> putFloat(key, content as Float)
            Boolean::class.simpleName -> putBoolean(key, content as Boolean)
            else -> throw IllegalArgumentException("No type matched")
        }
    }

    // Reads a value of type T; unsupported types throw
    inline fun <reified T> get(key: String, defaultValue: T): T {

        // For example, get<Int>("count", 0) matches the "Int" branch and returns 0 when the key is
        // absent.
        val result: Any? = when (T::class.simpleName) {
            Int::class.simpleName -> preference.getInt(key, defaultValue as Int)
            String::class.simpleName -> preference.getString(key, defaultValue as String)
            Long::class.simpleName -> preference.getLong(key, defaultValue as Long)
            Float::class.simpleName -> preference.getFloat(key, defaultValue as Float)
            Boolean::class.simpleName -> preference.getBoolean(key, defaultValue as Boolean)
            else -> throw IllegalArgumentException("No type matched")
        }

        // The cast is unchecked, so it relies on the chosen branch having matched T.
        return result as T
    }
}
