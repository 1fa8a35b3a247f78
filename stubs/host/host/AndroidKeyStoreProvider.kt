// Stand-in for the device's "AndroidKeyStore" key store, absent under Robolectric: a JCA provider
// of that name whose KeyStore keeps entries in memory. Installed by a test as the device has it.
package host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
    }

    class MemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = (entries[alias] as? KeyStore.SecretKeyEntry)?.secretKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not when the entry was stored as the device store does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys fit; a private key fails the cast, while the device store accepts
            // it with its chain.
            engineSetEntry(alias, KeyStore.SecretKeyEntry(key as javax.crypto.SecretKey), null)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            entries[alias] = entry
        }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    companion object {
        /**
         * One static map is shared by every instance and lost when the JVM exits.
         */
        private val entries = HashMap<String, KeyStore.Entry>()
    }
}
