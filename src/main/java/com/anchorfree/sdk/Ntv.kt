/*
 * Keeps one AES-CBC key and IV in memory for encrypting and decrypting strings, and stores them on
 * disk only in wrapped form. Callers must run i with a cache directory first; until it succeeds, e
 * and d return null. i takes an AES-GCM master key from the Android Keystore, then either wraps a
 * plaintext legacy file or a freshly generated key and IV, and finally unwraps that file into
 * secretKey. The wrapped file holds Base64 of one IV-length byte, the GCM IV, then the GCM
 * ciphertext with its tag.
 */
package com.anchorfree.sdk

import android.annotation.SuppressLint
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.util.Pair
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import unified.vpn.sdk.Logger

internal object Ntv {
    private val RANDOM = SecureRandom()
    /**
     * Key and IV are drawn from these 26 ASCII letters, so each character is one UTF-8 byte and
     * string length equals byte length.
     */
    private const val CHARS = "abcdefghijklmnopqrstuvwxyz"
    private val CHARSET = Charset.forName("UTF-8")
    private val LOGGER = Logger.create("Ntv")
    internal var masterKey: SecretKey? = null
    /**
     * First is the key string and second the IV string; it stays null until i completes.
     */
    private var secretKey: Pair<String, String>? = null
    /**
     * Guards initialization so concurrent i calls create and read the wrapped file only once.
     */
    private val LOCK_OBJECT = Object()

    private const val KEYSTORE_ALIAS = "hydra_sdk_ntv_master"
    private const val LEGACY_FILE = "rndseq"
    private const val ENCRYPTED_FILE = "rndseq-enc"
    private const val GCM_TAG_BITS = 128
    /**
     * A 32-character key gives a 32-byte AES key; the 16-character IV matches the AES block size
     * CBC needs.
     */
    private const val LEGACY_KEY_LEN = 32
    private const val LEGACY_IV_LEN = 16

    fun i(cacheDir: File) {
        synchronized(LOCK_OBJECT) {
            // After a successful run this does nothing; if any step throws, secretKey stays null
            // and the next call retries.
            if (secretKey == null) {
                val masterKey = getOrCreateEncryptionKey()
                // Must run before readSecretKey, which expects the wrapped file to exist.
                createEncKey(cacheDir, masterKey)
                secretKey = readSecretKey(cacheDir, masterKey)
                Log.d("Ntv", "initialized")
            }
        }
    }

    @SuppressLint("TrulyRandom")
    fun e(data: String): ByteArray? {
        // Returns null instead of throwing when i has not run.
        val key = secretKey ?: return null
        return try {
            val ivSpec = IvParameterSpec(key.second.toByteArray(CHARSET))
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            val skeySpec = SecretKeySpec(key.first.toByteArray(CHARSET), "AES")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)

            cipher.doFinal(data.toByteArray(CHARSET))
        } catch (e: Throwable) {
            LOGGER.error(e)

            null
        }
    }

    fun d(data: ByteArray): String? {
        val key = secretKey ?: return null
        return try {
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            val skeySpec = SecretKeySpec(key.first.toByteArray(CHARSET), "AES")
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(key.second.toByteArray(CHARSET)))

            String(cipher.doFinal(data), CHARSET)
        } catch (e: Throwable) {
            LOGGER.error(e)

            null
        }
    }

    private fun encryptKey(
        target: File,
        masterKey: SecretKey,
        key: Pair<String, String>,
    ) {
        // The plaintext is 32 key bytes followed by 16 IV bytes, 48 in all; readSecretKey splits
        // at the same offset.
        val clear = key.first.toByteArray(CHARSET) + key.second.toByteArray(CHARSET)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed because the key requires randomized encryption, so the provider picks
        // one and it is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, masterKey)
        val encrypted = cipher.doFinal(clear)
        val iv = cipher.iv
        // For example, a 12-byte IV and 48 bytes plus a 16-byte tag give 1 + 12 + 64 = 77 bytes.
        val out = ByteArray(1 + iv.size + encrypted.size)
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(encrypted, 0, out, 1 + iv.size, encrypted.size)
        val b64 = Base64.encode(out, Base64.NO_PADDING or Base64.NO_WRAP or Base64.NO_CLOSE)
        FileOutputStream(target).use { it.write(b64) }
    }

    /** Hardware-backed (when available) AES master key; does not export raw key material. */
    private fun getOrCreateEncryptionKey(): SecretKey {
        // Uses the cached field if set; otherwise the keystore entry, which persists across runs
        // so earlier wrapped files stay readable.
        masterKey?.let { return it }
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = ks.getKey(KEYSTORE_ALIAS, null) as? SecretKey
        if (existing != null) return existing

        val keyGenerator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private fun createEncKey(
        cacheDir: File,
        masterKey: SecretKey,
    ) {
        val legacy = File(cacheDir, LEGACY_FILE)
        val target = File(cacheDir, ENCRYPTED_FILE)

        // A legacy file wins: its contents are wrapped, overwriting any existing wrapped file, and
        // then it is deleted.
        if (legacy.exists()) {
            val bytes = legacy.inputStream().use { it.readBytes() }
            // A file shorter than 48 bytes is deleted before the exception propagates, so the next
            // i call no longer sees it.
            val key = try { parsePlaintextLegacy(bytes) } catch (e: IllegalStateException) { legacy.delete(); throw e }
            encryptKey(target, masterKey, key)
            legacy.delete()
            return
        }
        // An existing wrapped file is kept; otherwise a new random key and IV are wrapped.
        if (!target.exists()) {
            encryptKey(target, masterKey, generateLegacy())
        }
    }

    private fun readSecretKey(
        cacheDir: File,
        masterKey: SecretKey,
    ): Pair<String, String> {
        val target = File(cacheDir, ENCRYPTED_FILE)
        val blob = Base64.decode(target.readText(), Base64.NO_PADDING or Base64.NO_WRAP or Base64.NO_CLOSE)
        // Masking reads the length byte as unsigned, 0 to 255.
        val cipherIvLen = blob[0].toInt() and 0xFF
        val cipherIv = blob.copyOfRange(1, 1 + cipherIvLen)
        val ciphertext = blob.copyOfRange(1 + cipherIvLen, blob.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            masterKey,
            GCMParameterSpec(GCM_TAG_BITS, cipherIv),
        )
        // doFinal checks the GCM tag, so an altered file or a different master key throws here.
        val clear = cipher.doFinal(ciphertext)
        val key = clear.copyOfRange(0, LEGACY_KEY_LEN)
        val keyIv = clear.copyOfRange(LEGACY_KEY_LEN, LEGACY_KEY_LEN + LEGACY_IV_LEN)
        return Pair(String(key, CHARSET), String(keyIv, CHARSET))
    }

    private fun generateLegacy(): Pair<String, String> = Pair(randomString(LEGACY_KEY_LEN), randomString(LEGACY_IV_LEN))

    /**
     * Only the first 48 bytes are used; any trailing bytes are ignored.
     */
    private fun parsePlaintextLegacy(bytes: ByteArray): Pair<String, String> {
        if (bytes.size < LEGACY_KEY_LEN + LEGACY_IV_LEN) {
            throw IllegalStateException("Invalid legacy rndseq format")
        }
        val key = bytes.copyOfRange(0, LEGACY_KEY_LEN)
        val iv = bytes.copyOfRange(LEGACY_KEY_LEN, LEGACY_KEY_LEN + LEGACY_IV_LEN)
        return Pair(String(key, CHARSET), String(iv, CHARSET))
    }

    private fun randomString(len: Int): String =
        CharArray(len) { CHARS[RANDOM.nextInt(CHARS.length)] }.concatToString()
}
