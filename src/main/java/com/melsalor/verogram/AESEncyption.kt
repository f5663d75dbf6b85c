/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS7 padding, and passes ciphertext
 * around as Base64 text. Both methods turn the key, IV and plaintext into bytes through the shared
 * US-ASCII charset, so decrypt reverses encrypt only with the same key and IV strings.
 */
package com.melsalor.verogram

import android.util.Base64

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESEncyption
{
    // Key bytes must number 16, 24 or 32 and IV bytes 16, or cipher.init throws.
    private var cypherInstance = "AES/CBC/PKCS7Padding"
    val charset: Charset = StandardCharsets.US_ASCII

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(textToEncrypt: String, key: String, iv:String): String {
        val secretKey: Key = SecretKeySpec(key.toByteArray(charset), "AES")
        val cipher = Cipher.getInstance(cypherInstance)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv.toByteArray(charset)))
        // Padding rounds up to whole 16-byte blocks: a 5-character text gives 16 bytes, which
        // Base64 encodes as 24 characters plus a newline under DEFAULT.
        val encryptedTextByte = cipher.doFinal(textToEncrypt.toByteArray(charset))
        return Base64.encodeToString(encryptedTextByte, Base64.DEFAULT)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(textToDecrypt: String, key: String, iv:String): String {
        val encryptedTextByte = Base64.decode(textToDecrypt, Base64.DEFAULT)
        val secretKey: Key = SecretKeySpec(key.toByteArray(charset), "AES")
        val cipher = Cipher.getInstance(cypherInstance)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv.toByteArray(charset)))
        // doFinal removes the padding, and with a wrong key or IV it usually throws
        // BadPaddingException.
        val decryptedTextByte = cipher.doFinal(encryptedTextByte)
        return String(decryptedTextByte, charset)
    }
}
