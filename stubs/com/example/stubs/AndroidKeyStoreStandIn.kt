/*
 * Stand-in for the device's hardware-backed Android Keystore. Robolectric has no "AndroidKeyStore"
 * JCA provider, so this registers a small in-memory one under that name, offering only what the
 * app's credential cipher calls: a KeyStore of alias -> SecretKey and an AES KeyGenerator driven by
 * KeyGenParameterSpec. Keys are plain SecretKeySpec objects held in memory, with no hardware
 * protection. Used only by the start command and the tests; it is not part of the app.
 */
package com.example.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Keys shared by every KeyStore and KeyGenerator instance of this provider. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider once. A provider of that name left by another class loader (such as
     * an earlier Robolectric sandbox) is replaced, so that its SPI classes match the current one.
     */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing is StandInProvider) return
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** Forgets every stored key. */
    fun reset() = keys.clear()
}

class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory Android Keystore stand-in") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys are stored")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySizeBits = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        val size = if (spec.keySize == -1) 256 else spec.keySize
        if (size != 128 && size != 192 && size != 256) {
            throw java.security.InvalidAlgorithmParameterException("Unsupported AES key size: $size")
        }
        alias = spec.keystoreAlias
        keySizeBits = size
        if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("Initialise with a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("Initialise with a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val target = alias ?: throw IllegalStateException("KeyGenerator not initialised")
        val bytes = ByteArray(keySizeBits / 8).also(random::nextBytes)
        return SecretKeySpec(bytes, "AES").also { AndroidKeyStoreStandIn.keys[target] = it }
    }
}
