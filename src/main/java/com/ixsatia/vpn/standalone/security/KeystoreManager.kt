package com.ixsatia.vpn.standalone.security

import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Decrypts data sealed with the AES key held in AndroidKeyStore. A missing key, a wrong IV or
 * altered data makes decrypt throw.
 */
object KeystoreManager {
    internal const val KEY_ALIAS = "ixsatia_ssh_master_key"

    fun decrypt(iv: ByteArray, encrypted: ByteArray): ByteArray {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = keyStore.getKey(KEY_ALIAS, null) as SecretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(encrypted)
    }
}
