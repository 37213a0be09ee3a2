package cz.welribex.lgd.tablet

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * A station-pairing ticket: the device server origin, the workplace and the pairing code, carried
 * in the fragment of a link that starts with [LINK].
 */
data class StationTicket private constructor(
    val server: String, val workplace: String, val code: String,
) {
    val formUrl get() = "$server/tablet?workplace=$workplace"

    val appLink get() =
        "$LINK#server=${URLEncoder.encode(server, "UTF-8")}&workplace=$workplace&code=$code"

    companion object {
        private const val LINK = "https://pairing.example/tablet-connect"

        private val workplaces = setOf("reception", "cashier", "bar", "")
        private val format = Regex("(?=.{4,64}$)[A-Za-z0-9]+(-[A-Za-z0-9]+)*")

        /** null for anything but a well-formed ticket. */
        fun fromParts(server: String?, workplace: String?, code: String?): StationTicket? {
            if (server == null || !server.startsWith("https://") || server.length > 512) return null
            val origin = UrlPolicy.origin(server) ?: return null

            if (workplace == null || workplace !in workplaces) return null
            if (code == null || !format.matches(code)) return null
            return StationTicket(origin, workplace, code.replace("-", "").uppercase(Locale.ROOT))
        }

        /**
         * null for anything but a well-formed link: the [LINK] prefix and a fragment of exactly the
         * three keys.
         */
        fun fromLink(value: String?): StationTicket? {
            if (value == null || value.length > 2048) return null
            if (!value.startsWith("$LINK#")) return null
            return try {
                val fragment = URI(value).rawFragment ?: return null
                val parts = fragment.split('&')
                if (parts.size != keys.size) return null

                val values = parts.associate { part ->
                    val key = part.substringBefore('=')
                    if (!part.startsWith("$key=") || key !in keys) return null
                    key to URLDecoder.decode(part.substringAfter('='), "UTF-8")
                }

                // A repeated key leaves another one missing, which fromParts rejects.
                fromParts(values["server"], values["workplace"], values["code"])
            } catch (e: IllegalArgumentException) {
                null   // a malformed raw fragment is a malformed link, not a crash in the scanner
            } catch (e: URISyntaxException) {
                null
            }
        }

        private val keys = setOf("server", "workplace", "code")
    }
}

fun StationTicket.submitFormScript() = """
    (() => {
        const form = document.querySelector('main.player-tablet-pairing form[method="post"]');
        if (!form || new URL(form.action).href !== location.origin + '/tablet/pairing' ||
            form.elements.workplace?.value !== '$workplace' || !form.elements.code ||
            window.LgdTablet.stationSetupAllowed() !== true) return;
        form.elements.code.value = '$code';
        form.querySelector('[type="submit"]').click();
    })()
""".trimIndent()
