/*
 * Declares a reversible protection step for secrets at rest: seal turns plaintext bytes into a
 * blob for storage, and open takes such a blob back to plaintext. Both list the same checked key
 * store, I/O and cipher exceptions, so Java callers must catch or declare them.
 */
package online.sybevo.harness.model

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Шифрование секретов для хранения.
 */
interface SecretBox {

    /** Запечатать секрет для хранения. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * The result is what callers persist, and only blobs that seal produced are meant to be passed
     * to open.
     */
    fun seal(plain: ByteArray): ByteArray

    /** Вскрыть записанное [seal]. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Callers must handle a null result as well as the declared exceptions.
     */
    fun open(blob: ByteArray): ByteArray?
}
