/*
 * Keeps the sync settings in a private shared-preferences file and encrypts the access token and
 * the passphrase with an AES-GCM key held in the Android keystore. save and setEncryption write
 * through encrypt; token and passphrase read through decrypt. Both reach the key via key(), which
 * creates it on first use. A stored value that cannot be split or decrypted reads as null, so
 * load, hasToken and hasPassphrase then report it as absent.
 */
package fr.dorsaza.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureSettings(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("reglages_synchro", Context.MODE_PRIVATE)

    fun repo(): String = prefs.getString(KEY_REPO, "").orEmpty()

    fun path(): String = prefs.getString(KEY_PATH, "finances.json").orEmpty()

    fun hasToken(): Boolean = token() != null

    fun isConfigured(): Boolean = load() != null

    fun save(repo: String, path: String, token: String?) {
        val editor = prefs.edit()
            .putString(KEY_REPO, repo.trim())
            .putString(KEY_PATH, path.trim())

        // A null or blank token leaves the stored encrypted token untouched, so saving only repo
        // and path keeps the previous token.
        if (!token.isNullOrBlank()) {
            editor.putString(KEY_TOKEN, encrypt(token.trim()))
        }

        editor.apply()
    }

    fun load(): SyncConfig? {
        val token = token() ?: return null
        val repo = repo()
        val path = path()
        // A token that decrypts is not enough: a blank repo or path still yields null.
        if (repo.isBlank() || path.isBlank()) return null
        return SyncConfig(repo, path, token)
    }

    fun encryptionEnabled(): Boolean = prefs.getBoolean(KEY_ENCRYPTION, false)

    fun setEncryption(enabled: Boolean, passphrase: String?) {
        val editor = prefs.edit().putBoolean(KEY_ENCRYPTION, enabled)
        if (enabled) {
            // Enabling with a null or empty passphrase keeps any passphrase already stored, while
            // disabling deletes it.
            if (!passphrase.isNullOrEmpty()) {
                editor.putString(KEY_PASSPHRASE, encrypt(passphrase))
            }
        }
        if (!enabled) {
            editor.remove(KEY_PASSPHRASE)
        }
        editor.apply()
    }

    fun hasPassphrase(): Boolean = passphrase() != null

    fun passphrase(): String? =
        prefs.getString(KEY_PASSPHRASE, null)?.let { decrypt(it) }

    fun token(): String? =
        prefs.getString(KEY_TOKEN, null)?.let { decrypt(it) }

    /** Clé AES du magasin Android, créée au premier appel. */
    private fun key(): SecretKey {
        // An existing key under the alias is reused, which keeps earlier ciphertexts readable.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /** Renvoie "iv:chiffré", les deux parties en Base64. */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher chooses one on init. It is read from cipher.iv and stored
        // beside the ciphertext because decrypt needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return "$iv:$payload"
    }

    private fun decrypt(stored: String): String? = try {
        // limit = 2 splits at the first colon only. A value without a colon gives one part, the
        // destructuring throws, and the catch returns null.
        val (iv, payload) = stored.split(":", limit = 2)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
        )
        String(cipher.doFinal(Base64.decode(payload, Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }

    private companion object {
        const val KEY_ALIAS = "suivi_finances_jeton"
        const val KEY_REPO = "depot"
        const val KEY_PATH = "fichier"
        const val KEY_TOKEN = "jeton_chiffre"
        const val KEY_ENCRYPTION = "chiffrement"
        const val KEY_PASSPHRASE = "phrase_chiffree"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
