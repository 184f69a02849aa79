package com.galtedex.app

import android.content.Context
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the stored session JSON and the outbox entries with AES-GCM. The key is made once and
 * kept in the app's private preferences; the output is Base64 of the 12-byte IV followed by the
 * ciphertext.
 */
class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("token_vault", Context.MODE_PRIVATE)
    // lazy is synchronized, so two first uses at once still make a single key.
    private val key: SecretKey by lazy {
        prefs.getString("key", null)?.let { SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
            ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                prefs.edit().putString("key", Base64.getEncoder().encodeToString(it.encoded)).commit()
            }
    }

    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(plain.toByteArray()))
    }

    fun decrypt(sealed: String): String {
        val data = Base64.getDecoder().decode(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        return String(cipher.doFinal(data, 12, data.size - 12))
    }
}
