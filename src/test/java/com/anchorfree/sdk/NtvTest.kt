/*
 * Robolectric tests of Ntv's init, encrypt and decrypt calls. Before each test, setUp installs the
 * in-memory keystore provider and clears Ntv's static secretKey by reflection. Each test then
 * works in a fresh temporary folder, so Ntv.i has to build or load its key from the files there.
 */
package com.anchorfree.sdk

import android.util.Log
import androidkeystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NtvTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        Security.addProvider(AndroidKeyStoreProvider())
        resetKey()
    }

    private fun resetKey() {
        // Sets the static field to null so that no key cached by an earlier test is carried into
        // the next Ntv.i call.
        Ntv::class.java.getDeclaredField("secretKey").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun newKeyRoundTrips() {
        val dir = folder.root
        Ntv.i(dir)
        assertTrue(File(dir, "rndseq-enc").exists())
        // The second string has characters outside ASCII, so the round trip also covers multi-byte
        // text.
        for (text in listOf("hello", "héllo wörld ✓ 日本")) {
            assertEquals(text, Ntv.d(Ntv.e(text)!!))
        }
    }

    @Test
    fun legacyKeyIsMigratedAndReused() {
        val dir = folder.root
        // 32 ASCII characters make a 256-bit AES key and 16 make a one-block IV; the legacy file
        // holds them back to back.
        val key = "0123456789abcdefghijklmnopqrstuv"
        val iv = "ABCDEFGHIJKLMNOP"
        File(dir, "rndseq").writeText(key + iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        val expected = cipher.doFinal("secret".toByteArray())

        // A directory in the place of rndseq-enc makes Ntv.i fail; the next check expects the
        // legacy file to outlive that failed migration.
        File(dir, "rndseq-enc").mkdir()
        assertThrows(Exception::class.java) { Ntv.i(dir) }
        assertTrue(File(dir, "rndseq").exists())
        File(dir, "rndseq-enc").delete()

        Ntv.i(dir)
        assertFalse(File(dir, "rndseq").exists())
        assertTrue(File(dir, "rndseq-enc").exists())
        // Matching bytes from a plain JCA cipher show the migrated key and IV still encrypt
        // exactly as the legacy ones did.
        assertArrayEquals(expected, Ntv.e("secret"))

        // With the legacy file gone, clearing the cache makes Ntv.i load the key from rndseq-enc
        // alone.
        resetKey()
        Ntv.i(dir)
        assertArrayEquals(expected, Ntv.e("secret"))
    }

    @Test
    fun shortLegacyFileThrows() {
        File(folder.root, "rndseq").writeText("tooshort")
        // Eight characters are too few for the 48 expected, and the legacy file is expected to be
        // removed even so.
        assertThrows(IllegalStateException::class.java) { Ntv.i(folder.root) }
        assertFalse(File(folder.root, "rndseq").exists())
    }

    @Test
    fun nullBeforeInitAndOnBadCiphertext() {
        // Before any Ntv.i call, both e and d are expected to give null rather than throw.
        assertNull(Ntv.e("x"))
        assertNull(Ntv.d(ByteArray(16)))

        Ntv.i(folder.root)
        // Three bytes are not a whole 16-byte AES block, so d is expected to give null and log an
        // error under the Ntv tag.
        assertNull(Ntv.d(byteArrayOf(1, 2, 3)))
        assertTrue(ShadowLog.getLogsForTag("Ntv").any { it.type == Log.ERROR })
    }
}
