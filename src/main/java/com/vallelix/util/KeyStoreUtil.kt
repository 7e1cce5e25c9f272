/*
 * Encrypts and decrypts strings with a key kept in the Android Keystore under an alias, and
 * returns the ciphertext as Base64 text. Both encrypt and decrypt first make sure an AES-GCM key
 * exists for the alias, then initCipherAES picks the cipher. If SharedPreferences holds an entry
 * "secret_key_<alias>", that stored key is unwrapped with RSA using the keystore key and used with
 * AES/ECB from the BC provider; otherwise the keystore AES key is used with GCM and a constant IV.
 * clear removes only the keystore entry.
 */
package com.vallelix.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class KeyStoreUtil(private val context: Context, private val sharedPreferences: SharedPreferences) {

    /**
     * load(null) has to run before an AndroidKeyStore instance can be queried; this keystore takes
     * no stream or password.
     */
    private var keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
        load(null)
    }

    /**
     * The SharedPreferences entry for the alias is kept, so a later initCipherAES for that alias
     * still takes the stored-key branch.
     */
    @JvmOverloads
    fun clear(keyAlias: String = SPAR_ALIAS) {
        keyStore.deleteEntry(keyAlias)
    }

    /**
     * toByteArray uses UTF-8; Base64.DEFAULT inserts line breaks, which decrypt's Base64.decode
     * accepts.
     */
    @JvmOverloads
    fun encrypt(phrase: String, keyAlias: String = SPAR_ALIAS): String {
        generateKeyPair(keyAlias)

        val cipher = initCipherAES(Cipher.ENCRYPT_MODE, keyAlias)
        return Base64.encodeToString(cipher.doFinal(phrase.toByteArray()), Base64.DEFAULT)
    }

    @JvmOverloads
    fun decrypt(encrypted: String, keyAlias: String = SPAR_ALIAS): String {
        // If the alias's key differs from the one used to encrypt, for example after clear,
        // doFinal throws instead of returning text.
        generateKeyPair(keyAlias)

        val bytes: ByteArray = Base64.decode(encrypted, Base64.DEFAULT)
        val cipher: Cipher = initCipherAES(Cipher.DECRYPT_MODE, keyAlias)
        // Decodes as UTF-8, matching the encoding used in encrypt.
        return String(cipher.doFinal(bytes))
    }

    /**
     * The branch depends only on whether a stored key exists in preferences for the alias; the
     * keystore key is used in both branches, either to unwrap or to encrypt directly.
     */
    private fun initCipherAES(mode: Int, keyAlias: String): Cipher {
        val legacyKeyAESEncrypted = getLegacyKeyAESEncrypted(keyAlias)
        val hasLegacyKey = legacyKeyAESEncrypted != null

        // Adds a Crashlytics breadcrumb showing which branch is taken.
        FirebaseCrashlytics.getInstance().log("Init Cipher: isLegacySDK=impossible hasLegacyKey=$hasLegacyKey")

        return if (legacyKeyAESEncrypted != null) {
            getLegacyCipherInstance().apply {
                val keyDecryptedBytes = rsaDecrypt(legacyKeyAESEncrypted, keyAlias)
                init(mode, SecretKeySpec(keyDecryptedBytes, "AES"))
            }
        } else {
            Cipher.getInstance(AES_MODE).apply {
                // The tag length is 128 bits, and decryption must use the same IV as encryption;
                // both take the bytes of the same constant.
                init(mode, getPrivateKey(keyAlias), GCMParameterSpec(128, IV_159_IN_BYTES.toByteArray()))
            }
        }
    }

    @SuppressLint("GetInstance")
    private fun getLegacyCipherInstance() = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC")

    /**
     * Does nothing when the alias exists, so an existing key is reused and never replaced. New
     * keys are AES with GCM and no padding, and allow a caller-supplied IV, which initCipherAES
     * relies on.
     */
    private fun generateKeyPair(keyAlias: String) {
        if (keyStore.containsAlias(keyAlias)) {
            return
        }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)

        val keyGenParameterSpec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(false)
            .build()

        keyGen.init(keyGenParameterSpec)
        keyGen.generateKey()
    }

    /**
     * Streams the bytes through RSA/PKCS1 decryption, reads the output as text and turns it back
     * into bytes as UTF-8.
     */
    private fun rsaDecrypt(bytes: ByteArray, keyAlias: String): ByteArray {
        val inputStream = ByteArrayInputStream(bytes)

        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.DECRYPT_MODE, getPrivateKey(keyAlias))
        }
        val cipherInputStream = CipherInputStream(inputStream, cipher)
        return cipherInputStream.bufferedReader().use { it.readText() }.toByteArray()
    }

    /**
     * Null when the preference is absent, which selects the GCM branch in initCipherAES.
     */
    private fun getLegacyKeyAESEncrypted(keyAlias: String): ByteArray? = getEncryptedKeyForKeyStore(keyAlias)?.let { Base64.decode(it, Base64.DEFAULT) }

    /**
     * Keystore entries are read with a null password.
     */
    private fun getPrivateKey(keyAlias: String): Key = keyStore.getKey(keyAlias, null)

    /**
     * For example, alias "nl.vallelix.spar" gives the preference key
     * "secret_key_nl.vallelix.spar".
     */
    private fun getPrefixedWithSecretKey(keyAlias: String) = "secret_key_%s".format(keyAlias)

    private fun getEncryptedKeyForKeyStore(keyAlias: String): String? = sharedPreferences.getString(getPrefixedWithSecretKey(keyAlias), null)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val IV_159_IN_BYTES = "_Vallelix_BV_"
        private const val AES_MODE = "AES/GCM/NoPadding"
        private const val SPAR_ALIAS = "nl.vallelix.spar"
    }
}
