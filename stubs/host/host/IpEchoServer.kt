// Stand-in for the external-IP service the app's diagnostics ask (https://api.ipify.org), which
// can't be reached here: an HTTPS server on 127.0.0.1 answering each request with the address the
// connection came from. Its key pair is made with the JDK's keytool for the given host name.
package host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class IpEchoServer(hostName: String) : AutoCloseable {
    private val password = "ipecho".toCharArray()
    private val keyStore: KeyStore
    private val server: HttpsServer

    /** The client address of the last request served. */
    @Volatile
    var lastSeen: String? = null
        private set
    val port: Int get() = server.address.port

    init {
        val file = File.createTempFile("ipecho", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(
            keytool, "-genkeypair", "-alias", "echo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$hostName", "-ext", "SAN=dns:$hostName", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", String(password)
        ).inheritIO().start().waitFor()
        keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val address = exchange.remoteAddress.address.hostAddress
            lastSeen = address
            val body = address.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** A TLS context that trusts this server's certificate, as a device trusts an installed CA. */
    fun trustingContext(): SSLContext {
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("echo", keyStore.getCertificate("echo")) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
    }

    override fun close() = server.stop(0)
}
