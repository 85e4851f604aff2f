package cn.prilavik.chat.util

import android.icu.text.Transliterator
import android.os.Build
import java.text.Normalizer

/**
 * 按拼音首字母分组：
 * - 字母开头：原字母大写；数字归 `#`
 * - 其它字符（含汉字）：API 29 及以上用 ICU 的 Han-Latin 转写取首字母，不在 A-Z 内的归 `#`；
 *   更低版本一律归 `#`
 */
object Pinyin {

    /** 用于索引栏：`A`-`Z` + `#` */
    val indexLetters: List<Char> =
        ('A'..'Z').toList() + '#'

    fun initialOf(name: String): Char {
        // Empty or blank names go to '#'.
        val ch = name.trim().firstOrNull() ?: return '#'
        if (ch in 'A'..'Z') return ch
        if (ch in 'a'..'z') return ch.uppercaseChar()
        if (ch.isDigit()) return '#'
        // The android.icu Transliterator is used only on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return HanLatin.initial(ch)
        return '#'
    }

    /** 懒加载 icu 转写器；转写失败归 `#`。 */
    private object HanLatin {
        private val transliterator: Transliterator by lazy {
            Transliterator.getInstance("Han-Latin")
        }
        fun initial(ch: Char): Char {
            return runCatching {
                val latin = Normalizer.normalize(
                    transliterator.transliterate(ch.toString()), Normalizer.Form.NFD
                ).trim()
                // An accented letter such as Ā is decomposed to its base letter; other output
                // outside A-Z goes to '#'.
                latin.firstOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' } ?: '#'
            }.getOrDefault('#')
        }
    }
}
