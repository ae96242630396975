// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose KeyStore keeps keys in memory and whose AES KeyGenerator hands the key's
// making on to the JDK and keeps the key under the KeyGenParameterSpec's keystoreAlias.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]

        /**
         * Alias checks, listing, deletion and entry setting throw here, while the device
         * AndroidKeyStore supports them.
         */
        override fun engineContainsAlias(alias: String): Boolean = unsupported()

        override fun engineAliases(): Enumeration<String> = unsupported()

        override fun engineSize(): Int = unsupported()

        override fun engineDeleteEntry(alias: String) = unsupported()

        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()

        override fun engineGetCertificate(alias: String): Certificate = unsupported()

        override fun engineGetCreationDate(alias: String): Date = unsupported()

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()

        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()

        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()

        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = unsupported()

        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        /**
         * Only the spec's alias and key size are used; the device keystore also enforces the
         * spec's purposes, block modes and padding, and its keys give null from getEncoded, unlike
         * this JDK key.
         */
        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES")
            generator.init(if (spec.keySize > 0) spec.keySize else 128)
            return generator.generateKey().also { KEYS[spec.keystoreAlias] = it }
        }
    }

    private companion object {
        val KEYS = ConcurrentHashMap<String, Key>()

        fun unsupported(): Nothing = throw UnsupportedOperationException("not in the AndroidKeyStore stand-in")
    }
}
