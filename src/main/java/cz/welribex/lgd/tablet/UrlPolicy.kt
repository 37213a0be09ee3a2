/*
 * Turns a typed server address into an https origin and classifies URLs against that origin.
 * allowed limits navigation to /tablet pages on that origin, and needsStationSetup decides which
 * requests need station setup first.
 */
package cz.welribex.lgd.tablet

import java.net.URI

internal object UrlPolicy {

  fun origin(input: String): String? {
    val value = input.trim().removeSuffix("/")
    if (value.isEmpty() || value.any(Char::isWhitespace)) return null
    val uri = parse(if ("://" in value) value else "https://$value") ?: return null
    val invalid =
      uri.scheme != "https" || uri.userInfo != null ||
        !(uri.rawPath.isNullOrEmpty()) || uri.rawQuery != null || uri.rawFragment != null
    return if (invalid) null else originOf(uri)
  }

  private fun originOf(uri: URI): String? {
    val host = uri.host?.lowercase() ?: return null
    if (uri.rawAuthority.endsWith(":") || (uri.port != -1 && uri.port !in 1..65535)) return null
    return "https://$host${if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"}"
  }

  fun allowed(url: String, origin: String): Boolean {
    val uri = parse(url) ?: return false
    // A URI without a raw path fails, and "/tablets" does not match the prefix test.
    val path = uri.rawPath ?: return false
    return uri.scheme == "https" && uri.userInfo == null && originOf(uri) == origin &&
      (path == "/tablet" || path.startsWith("/tablet/"))
  }

  fun needsStationSetup(url: String, origin: String, method: String): Boolean {
    // An unparseable URL needs setup, while a URL on another origin never does.
    val uri = parse(url) ?: return true
    if (originOf(uri) != origin) return false
    // normalize removes dot segments and trailing slashes are trimmed, so "/tablet/x/../" compares
    // as "/tablet".
    val path = uri.normalize().path.trimEnd('/')
    if (path == "/tablet") {
      return !(uri.rawQuery.isNullOrEmpty() && method in listOf("GET", "HEAD"))
    }
    if (path == "/tablet/signing" || path == "/tablet/status") return false
    if (!path.startsWith("/tablet/")) return false
    // The last segment without its extension: "/tablet/a/pairing.html" gives "pairing", which
    // needs setup for any method. Other pages need it only for methods other than GET and HEAD.
    val page = path.substringAfterLast('/').substringBefore('.')
    return page == "pairing" || method !in listOf("GET", "HEAD")
  }

  private fun parse(value: String) = try { URI(value) } catch (_: Exception) { null }
}
