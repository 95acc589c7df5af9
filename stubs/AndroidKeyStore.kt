// Test stand-in for the device's Android Keystore, which Robolectric lacks: software AES keys
// from a KeyGenParameterSpec, kept in one in-memory key store.
package com.garrilio.preference

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi
import java.io.InputStream
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStore : Provider("AndroidKeyStore", "1", "Android Keystore stand-in") {
    private val store = object : BcKeyStoreSpi.Std() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            // Only the spec's alias and key size are used, so unlike the Android Keystore,
            // purposes, block modes and paddings aren't enforced and the key's bytes stay
            // readable.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
            store.engineSetKeyEntry(spec.keystoreAlias, key, null, null)
            return key
        }
    }

    init {
        putService(object : Service(this, "KeyStore", name, store.javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = store
        })
        putService(Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null))
    }
}
