/*
 * Checks a server for a newer build of this app and hands a verified APK to the package installer.
 * available fetches a small JSON manifest and newerOffer turns it into an Offer only when its
 * version code exceeds the installed one. stage then downloads the APK into the cache, hashing it
 * on the way, and checks the digest, package name, version and signer set against the running app
 * before copying the file into a PackageInstaller session. Both downloads go through get and
 * copyChecked, which cap their size and reject truncated bodies.
 */
package cz.welribex.lgd.tablet

import android.content.Context
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

internal object TabletRelease {
    private const val MANIFEST_PATH = "/tablet/update.json"
    const val APK_PATH = "/tablet/update.apk"
    /**
     * Manifest cap of 16 KiB; the APK cap below is 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private const val MAX_MANIFEST = 16_384L
    private const val MAX_APK = 64L * 1024 * 1024

    data class Offer(val version: Long, val hash: String)
    class NoRelease : Exception()

    @Throws(IOException::class, NoRelease::class)
    fun available(origin: String, installed: Long): Offer? {
        /**
         * The origin must already be in the exact form UrlPolicy.origin returns, since the paths
         * are appended to it unchanged.
         */
        require(UrlPolicy.origin(origin) == origin)

        val manifest = get("$origin$MANIFEST_PATH") { connection ->
            val output = ByteArrayOutputStream()
            connection.inputStream.use {
                copyChecked(it, output, MAX_MANIFEST, connection.contentLengthLong)
            }
            JSONObject(output.toString(Charsets.UTF_8.name()))
        }

        /**
         * The version_code indexer throws when the key is absent, while opt lets a missing
         * apk_path or sha256 reach newerOffer as null.
         */
        return newerOffer(installed, manifest["version_code"], manifest.opt("apk_path"), manifest.opt("sha256"))
    }

    /**
     * Returns null when nothing newer is offered and throws IllegalArgumentException for any
     * malformed field; with installed 41, version 42 yields an Offer, while version 41 yields null
     * before path and hash are even checked, and a Double such as 42.0 fails the first require.
     */
    internal fun newerOffer(installed: Long, version: Any?, path: Any?, hash: Any?): Offer? {
        require(version is Int || version is Long)
        val offered = (version as Number).toLong()
        require(offered > 0)
        if (offered <= installed) return null
        // The hash must be 64 hex characters, the 32 bytes of a SHA-256 digest.
        require(path == APK_PATH && hash is String && hash.matches(Regex("[0-9a-fA-F]{64}")))

        return Offer(offered, hash)
    }

    /**
     * Synchronized so that concurrent calls do not write the same cache file at once.
     */
    @Synchronized
    @Throws(NoRelease::class, IOException::class)
    fun stage(context: Context, origin: String, offer: Offer): Int {
        require(UrlPolicy.origin(origin) == origin)

        val packageManager = context.packageManager
        val running = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Checked against the running app itself, not the installed value that was passed to
        // available.
        require(offer.version > running.longVersionCode)

        val apk = File(context.cacheDir, "tablet-update.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            get("$origin$APK_PATH") { connection ->
                connection.inputStream.use { input ->
                    apk.outputStream().use { output ->
                        copyChecked(input, output, MAX_APK, connection.contentLengthLong, digest)
                    }
                }
            }
            // Turns hex pairs into bytes, so "0aff…" becomes 0x0A, 0xFF; both upper and lower case
            // parse.
            val expected = offer.hash.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            require(MessageDigest.isEqual(digest.digest(), expected)) { "APK digest mismatch" }

            val incoming = packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            requireNotNull(incoming)
            require(incoming.packageName == context.packageName && incoming.longVersionCode == offer.version) { "Unexpected APK identity" }
            // The update must carry exactly the signers of the running app.
            val current = running.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            // The signer sets must be equal, not merely overlap, and an empty set for the running
            // app rejects every update.
            require(current.isNotEmpty() && incoming.signingInfo?.apkContentsSigners?.toSet() == current) { "Unexpected APK signer" }
            return stageApk(context, apk)
        } finally {
            // Runs on success too, after stageApk has already copied the file into the session.
            apk.delete()
        }
    }

    @Throws(IOException::class)
    private fun stageApk(context: Context, apk: File): Int {
        val installer = context.packageManager.packageInstaller
        val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        parameters.setAppPackageName(context.packageName)
        parameters.setSize(apk.length())
        // setRequireUserAction only exists from API 31; older versions keep the installer's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parameters.setRequireUserAction(
                if (Kiosk.isOwner(context)) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                else PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
            )
        }
        val id = installer.createSession(parameters)
        try {
            installer.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
            }
            // The session has been written and fsynced but not committed, so the caller must
            // commit it by this id.
            return id
        } catch (error: Exception) {
            // Abandon the session so the id is not left open, then rethrow the original error.
            installer.abandonSession(id)
            throw error
        }
    }

    @Throws(NoRelease::class, IOException::class)
    private fun <T> get(address: String, read: (HttpsURLConnection) -> T): T {
        val connection = URL(address).openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            // Asks for an unencoded body so that the Content-Length header matches the bytes
            // actually read.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Only a 404 for the manifest means no release; a 404 for the APK fails the check with
            // IllegalStateException.
            if (connection.responseCode == 404 && address.endsWith(MANIFEST_PATH)) throw NoRelease()
            check(connection.responseCode == HttpsURLConnection.HTTP_OK) { "Update HTTP ${connection.responseCode}" }
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    internal fun copyChecked(input: InputStream, out: OutputStream, limit: Long, length: Long, digest: MessageDigest? = null) {
        // The length is -1 when the server sends no Content-Length, which passes this check.
        require(length <= limit) { "Release too large" }
        val buffer = ByteArray(16_384)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            require(total <= limit) { "Release too large" }
            digest?.update(buffer, 0, count)
            out.write(buffer, 0, count)
        }
        // An empty body is always rejected, and a known length must match exactly: a header of
        // 1000 with 900 bytes read fails.
        require(total > 0 && (length < 0 || total == length)) { "Incomplete release" }
    }
}
