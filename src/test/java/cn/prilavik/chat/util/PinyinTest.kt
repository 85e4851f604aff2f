/*
 * Checks Pinyin.initialOf, which gives the uppercase letter a display name is indexed under, or
 * '#' when no letter applies.
 */
package cn.prilavik.chat.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PinyinTest {
    @Test
    fun initialsGroupNamesForTheLetterIndex() {
        assertEquals('A', Pinyin.initialOf("alice"))
        // Leading spaces are skipped, and a lowercase first letter comes back uppercase.
        assertEquals('B', Pinyin.initialOf("  Bob"))
        assertEquals('Z', Pinyin.initialOf("张三"))
        // Han-Latin gives "ā" for 阿: the tone mark is dropped, not the letter.
        assertEquals('A', Pinyin.initialOf("阿强"))
        // Digits, blank names and emoji all fall to '#'.
        assertEquals('#', Pinyin.initialOf("42号"))
        assertEquals('#', Pinyin.initialOf("   "))
        assertEquals('#', Pinyin.initialOf("😀"))
    }
}
