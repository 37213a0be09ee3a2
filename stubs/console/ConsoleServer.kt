/*
 * Stand-in for the LGD console server, which cannot be had here. Plain JDK HTTPS with its own
 * self-signed certificate (made with keytool when the key store is missing), serving only what the
 * tablet app calls: the /tablet page, the CA certificate at /lgd-ca.crt, and the release manifest
 * and APK under /tablet/update.*.
 */
package console

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A release to offer: the APK file and its version code. */
class Release(val apk: File, val versionCode: Long)

class ConsoleServer(port: Int, keyStore: File, private val release: Release? = null) {
    private val password = "console".toCharArray()
    private val keys = KeyStore.getInstance("PKCS12").apply {
        if (!keyStore.exists()) createKey(keyStore)
        keyStore.inputStream().use { load(it, password) }
    }
    val certificate = keys.getCertificate(ALIAS) as X509Certificate

    /** The certificate's SHA-256 fingerprint, as the setup screen's certificate field takes it. */
    val fingerprint: String = hex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded))

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) })
        createContext("/") { exchange -> exchange.use { serve(it) } }
    }

    val port: Int get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val apk = release?.apk
        when (exchange.requestURI.path) {
            "/tablet" -> reply(exchange, "text/html; charset=utf-8", PAGE.toByteArray())
            "/lgd-ca.crt" -> reply(exchange, "application/x-x509-ca-cert", certificate.encoded)
            "/tablet/update.json" -> if (apk == null) reply(exchange, "text/plain", ByteArray(0), 404) else {
                val digest = hex(MessageDigest.getInstance("SHA-256").digest(apk.readBytes()))
                val manifest = """{"version_code":${release!!.versionCode},"apk_path":"/tablet/update.apk","sha256":"$digest"}"""
                reply(exchange, "application/json", manifest.toByteArray())
            }
            "/tablet/update.apk" -> if (apk == null) reply(exchange, "text/plain", ByteArray(0), 404)
                else reply(exchange, "application/vnd.android.package-archive", apk.readBytes())
            else -> reply(exchange, "text/plain", ByteArray(0), 404)
        }
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray, status: Int = 200) {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD" || body.isEmpty()) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun createKey(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val done = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password),
        ).inheritIO().start().waitFor()
        check(done == 0) { "keytool failed" }
    }

    private companion object {
        const val ALIAS = "console"
        const val PAGE = "<!doctype html><html><body><main data-controller=\"player-tablet\"></main></body></html>"

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}

/** `ConsoleServer <port> [<release.apk> <version code>]`; the key store is target/console-server.p12. */
fun main(args: Array<String>) {
    val release = if (args.size >= 3) Release(File(args[1]), args[2].toLong()) else null
    val server = ConsoleServer(args.firstOrNull()?.toInt() ?: 8443, File("target/console-server.p12"), release).start()
    println("Console server stand-in on https://127.0.0.1:${server.port}")
    println("Certificate SHA-256 fingerprint: ${server.fingerprint}")
}
