package com.anchorfree.sdk

import androidkeystore.AndroidKeyStoreProvider
import java.security.Security
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs each job as a host app would: `mvn -q test -Dtest=NtvExample -Dtext="some text"`. */
@RunWith(RobolectricTestRunner::class)
class NtvExample {
    @Test
    fun run() {
        Security.addProvider(AndroidKeyStoreProvider())
        Ntv.i(RuntimeEnvironment.getApplication().cacheDir)
        val encrypted = Ntv.e(System.getProperty("text", ""))!!
        println("ciphertext: " + Base64.getEncoder().encodeToString(encrypted))
        println("decrypted: " + Ntv.d(encrypted))
    }
}
