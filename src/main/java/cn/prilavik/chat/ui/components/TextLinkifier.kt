/*
 * Underlines web addresses, 6–8 digit numbers and 9–15 digit numbers in chat text, tagging each
 * span with its matched value, and maps a tap offset back to a typed target. annotate writes the
 * tags that targetAt reads, so both must use the same three private keys.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

object TextLinkifier {

    private const val URL = "juzi-url"
    private const val LOOKUP = "juzi-lookup"
    private const val PHONE = "juzi-phone"

    sealed interface Target {
        data class Url(val value: String) : Target
        data class Number(val value: String) : Target
        data class Phone(val value: String) : Target
    }

    private val urlRegex = Regex("""https?://[^\s<>"']+""")
    private val bareUrlRegex = Regex(
        """(?<![\w@.-])((?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,62})\.)+[A-Za-z]{2,}(?::\d{2,5})?(?:/[^\s<>"']*)?)"""
    )
    /**
     * The digit lookarounds keep a run whole. "12345678" matches here, but "1234567890" does not,
     * so only phoneRegex claims it.
     */
    private val lookupRegex = Regex("""(?<!\d)\d{6,8}(?!\d)""")
    private val phoneRegex = Regex("""(?<!\d)\d{9,15}(?!\d)""")

    fun annotate(text: String, linkColor: Color): AnnotatedString {
        return buildAnnotatedString {
            append(text)
            // Patterns run in priority order; later ones only claim spans not already taken.
            val matches = buildList {
                urlRegex.findAll(text).forEach { add(Triple(it.range, URL, it.value)) }
                bareUrlRegex.findAll(text).forEach {
                    // Trailing sentence punctuation is dropped and the range is shortened to
                    // match. For example, "example.com." at offset 5 becomes "example.com"
                    // covering 5..15.
                    val d = it.value.trimEnd('.', ',', '，', '。', ';', '；', ':', '：')
                    val r = it.range.first ..< it.range.first + d.length
                    // Two inclusive ranges overlap when each starts no later than the other ends.
                    // This skips the host part of an address that urlRegex already matched.
                    if (d.isNotBlank() && none { m -> r.first <= m.first.last && m.first.first <= r.last })
                        add(Triple(r, URL, d))
                }
                lookupRegex.findAll(text).forEach {
                    if (none { m -> it.range.first <= m.first.last && m.first.first <= it.range.last })
                        add(Triple(it.range, LOOKUP, it.value))
                }
                phoneRegex.findAll(text).forEach {
                    if (none { m -> it.range.first <= m.first.last && m.first.first <= it.range.last })
                        add(Triple(it.range, PHONE, it.value))
                }
            }
            matches.sortedBy { it.first.first }.forEach { (r, tag, value) ->
                addStringAnnotation(tag, value, r.first, r.last + 1)
                addStyle(
                    SpanStyle(linkColor, textDecoration = TextDecoration.Underline),
                    r.first, r.last + 1,
                )
            }
        }
    }

    /**
     * Looks for a URL tag first, then a phone tag, then a lookup tag, and returns the first match.
     * Returns null when no tagged span covers the offset.
     */
    fun targetAt(text: AnnotatedString, offset: Int): Target? {
        // Passing offset as both start and end asks for the annotations whose span contains that
        // position.
        text.getStringAnnotations(URL, offset, offset).firstOrNull()?.let {
            return Target.Url(
                it.item
            )
        }
        text.getStringAnnotations(PHONE, offset, offset).firstOrNull()?.let {
            return Target.Phone(
                it.item
            )
        }
        text.getStringAnnotations(LOOKUP, offset, offset).firstOrNull()?.let {
            return Target.Number(
                it.item
            )
        }
        return null
    }


}
