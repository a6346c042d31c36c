// Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: a
// java.security.Provider of that name whose KeyStore is a JDK in-memory keystore (PKCS12, kept for the
// process) and whose AES KeyGenerator takes a KeyGenParameterSpec and stores the key under its alias, as
// MasterKey and Tink's AndroidKeystoreKmsClient use them. Keys are plain JDK AES keys. Tests register it
// with Security.addProvider, as the device has it registered.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "stand-in for the device keystore") {

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Spi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Spi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
        })
    }

    companion object {
        private val password = "stand-in".toCharArray()
        private val store: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            synchronized(store) { store.setKeyEntry(spec.keystoreAlias, key, password, null) }
            return key
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            synchronized(store) { store.getKey(alias, Companion.password) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = synchronized(store) { store.getCreationDate(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            synchronized(store) { store.setKeyEntry(alias, key, Companion.password, chain) }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = synchronized(store) { store.deleteEntry(alias) }
        override fun engineAliases(): Enumeration<String> = synchronized(store) { store.aliases() }
        override fun engineContainsAlias(alias: String): Boolean = synchronized(store) { store.containsAlias(alias) }
        override fun engineSize(): Int = synchronized(store) { store.size() }
        override fun engineIsKeyEntry(alias: String): Boolean = synchronized(store) { store.isKeyEntry(alias) }
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
