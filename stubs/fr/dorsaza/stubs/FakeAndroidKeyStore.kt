// FakeAndroidKeyStore — stand-in for the Android Keystore (a device feature, absent under Robolectric).
// A JCA provider named "AndroidKeyStore" with KeyStore.AndroidKeyStore (keys held in memory, no password)
// and KeyGenerator.AES (takes an android.security.keystore.KeyGenParameterSpec, makes a plain AES
// SecretKeySpec and stores it under spec.keystoreAlias). The cipher stays the platform's (AES/GCM).
// FakeAndroidKeyStore.install() registers it; call it from inside the Robolectric sandbox (a test).
package fr.dorsaza.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class FakeAndroidKeyStore : Provider(NAME, "1.0", "Android Keystore en mémoire (tests)") {
    private val store = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

    init {
        putService(service("KeyStore", NAME) { Store(store) })
        putService(service("KeyGenerator", "AES") { AesGenerator(store) })
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        object : Service(this, type, algorithm, FakeAndroidKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        }

    private class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        private val created = Date()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            keys[alias] = (entry as? KeyStore.SecretKeyEntry)?.secretKey
                ?: throw java.security.KeyStoreException("Seules les clés secrètes sont gérées")
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("Seules les clés secrètes sont gérées")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(keys) { keys.keys.toList() })
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Every key reports the one date this store was created, unlike the Android Keystore,
         * which gives each entry its own creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) created else null
    }

    private class AesGenerator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu")
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec attendu")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec attendu")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator non initialisé" }
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { random.nextBytes(it) }
            // Only the alias and key size of the spec are used here. Its purposes, block modes,
            // padding and authentication requirements are ignored, whereas the Android Keystore
            // enforces them on the key. The key's bytes are also readable through getEncoded,
            // unlike a Keystore key's, which gives null.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the provider (idempotent). A provider left by another Robolectric sandbox (another
         * class loader, hence another KeyGenParameterSpec class) is replaced.
         */
        fun install() {
            val current = Security.getProvider(NAME)
            if (current?.javaClass == FakeAndroidKeyStore::class.java) return
            if (current != null) Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
