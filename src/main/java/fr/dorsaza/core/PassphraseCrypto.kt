package fr.dorsaza.core

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chiffrement simple par phrase secrète, pour le fichier distant.
 *
 * Format : [MAGIC] [itérations] sur la 1re ligne, puis une seule ligne
 * Base64 rassemblant le sel (16 octets), le vecteur d'initialisation (12 octets) et le texte chiffré en
 * AES/GCM, dont l'étiquette d'intégrité est accolée. La clé vient d'une PBKDF2 (SHA-256, 256 bits),
 * à 200 000 passes par défaut. L'en-tête est rattaché comme donnée additionnelle : modifier « BANENC1 »
 * fait échouer le déchiffrement. Le format ne révèle au-delà que le nombre d'itérations ; ni le sel ni
 * le vecteur d'initialisation ne sont considérés comme secrets.
 *
 * Conserve le sel du 1er chiffrement pour les suivants : un commit n'entraîne alors pas la re-dérivation
 * de toute la clé.
 */
class PassphraseCrypto(
    passphrase: String,
    private val iterations: Int = DEFAULT_ITERATIONS,
) {
    private val secret = passphrase.toCharArray()
    private val random = SecureRandom()
    private var writeSalt: ByteArray? = null

    // La dérivation de clé (PBKDF2) est volontairement lente.
    // On mémorise donc les clés dérivées, indexées par (sel, itérations) :
    // les mutations locales partagent un même sel de session et se suivent — on
    // ne re-dérive pas alors la clé à chaque commit, tandis
    // qu'un fichier d'un tout autre coffre (sel différent) déclenche une nouvelle
    // dérivation, sans risque de réutiliser une clé d'un autre sel.
    private val keys = HashMap<String, SecretKey>()

    init {
        require(passphrase.isNotEmpty()) { "La phrase secrète est vide" }
        require(iterations in MIN_ITERATIONS..MAX_ITERATIONS) { "Nombre d'itérations hors limites" }
    }

    /**
     * Chiffre en réutilisant le sel du 1er chiffrement de l'instance : la clé (coûteuse en PBKDF2) n'est
     * dérivée qu'une fois pour la partie, seul le vecteur d'initialisation change à chaque commit.
     */
    fun encrypt(plain: String): String {
        // Created on first use and kept for the instance's lifetime, unless decrypt has already
        // supplied one.
        val salt = writeSalt ?: ByteArray(SALT_BYTES).also {
            random.nextBytes(it)
            writeSalt = it
        }
        val key = key(salt, iterations)
        // The key is reused for every call on this instance, so GCM needs a fresh IV each time; a
        // repeated IV under one key breaks confidentiality and integrity.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val header = "$MAGIC $iterations"
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            updateAAD(header.toByteArray(Charsets.UTF_8))
        }
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val payload = Base64.getEncoder().encodeToString(salt + iv + ciphertext)
        return "$header\n$payload\n"
    }

    /** Renvoie les données déchiffrées, ou une [RemoteDecryptException] si la clé ou le fichier ne vont pas. */
    fun decrypt(text: String): String {
        try {
            // Trimming drops the trailing newline written by encrypt, leaving exactly the header
            // and payload lines.
            val lines = text.trim().lines()
            if (lines.size != 2) throw RemoteDecryptException("Fichier chiffré mal formé")
            val header = lines[0].trim().split(" ")
            if (header.size != 2 || header[0] != MAGIC) throw RemoteDecryptException("Format de chiffrement inconnu")
            // Decrypt uses the file's iteration count, and encrypt always uses the instance's. The
            // same bounds cap the derivation cost a header can demand.
            val iterations = header[1].toIntOrNull()?.takeIf { it in MIN_ITERATIONS..MAX_ITERATIONS }
                ?: throw RemoteDecryptException("Paramètres de chiffrement invalides")
            val payload = Base64.getDecoder().decode(lines[1].trim())
            // The smallest valid payload is 16 + 12 + 16 = 44 bytes: salt, IV and the tag alone
            // for an empty plaintext.
            if (payload.size < SALT_BYTES + IV_BYTES + TAG_BITS / 8) throw RemoteDecryptException("Fichier chiffré tronqué")
            val salt = payload.copyOfRange(0, SALT_BYTES)
            val iv = payload.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
            val ciphertext = payload.copyOfRange(SALT_BYTES + IV_BYTES, payload.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key(salt, iterations), GCMParameterSpec(TAG_BITS, iv))
                // Rebuilt from the split header, so the authenticated data is the file's own first
                // line with single spaces; any altered digit, such as "0200000" for "200000",
                // makes the tag check fail.
                updateAAD(header.joinToString(" ").toByteArray(Charsets.UTF_8))
            }
            val plain = String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            // On réutilise le sel de ce fichier pour les chiffrements suivants (voir KDoc).
            if (writeSalt == null) writeSalt = salt
            return plain
        } catch (e: RemoteDecryptException) {
            throw e
        } catch (e: GeneralSecurityException) {
            // AEADBadTagException : phrase secrète incorrecte, ou fichier altéré.
            throw RemoteDecryptException("Phrase secrète incorrecte, ou fichier abîmé")
        } catch (e: IllegalArgumentException) {
            // Base64 invalide.
            throw RemoteDecryptException("Fichier chiffré illisible")
        }
    }

    /**
     * Dérive — ou réutilise — la clé pour ce (sel, itérations). Le [SecretKeySpec]
     * ne conserve pas le mot de passe : l'effacement [PBEKeySpec.clearPassword]
     * garde donc sa portée, malgré le cache.
     */
    private fun key(salt: ByteArray, iterations: Int): SecretKey {
        // Base64 output never contains ':', so distinct (salt, iterations) pairs cannot share a
        // cache key.
        val cacheKey = Base64.getEncoder().encodeToString(salt) + ":" + iterations
        return keys.getOrPut(cacheKey) {
            val spec = PBEKeySpec(secret, salt, iterations, KEY_BITS)
            try {
                val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
                SecretKeySpec(raw, "AES")
            } finally {
                // Only the spec's copy is wiped. secret stays intact for later derivations with
                // other salts.
                spec.clearPassword()
            }
        }
    }

    companion object {
        const val MAGIC = "BANENC1"
        const val DEFAULT_ITERATIONS = 200_000
        private const val MIN_ITERATIONS = 1_000
        private const val MAX_ITERATIONS = 2_000_000
        private const val SALT_BYTES = 16
        private const val IV_BYTES = 12
        private const val KEY_BITS = 256
        private const val TAG_BITS = 128

        /** Vrai si [text] est un fichier chiffré par cette classe. */
        fun isEncrypted(text: String): Boolean = text.startsWith(MAGIC)
    }
}
