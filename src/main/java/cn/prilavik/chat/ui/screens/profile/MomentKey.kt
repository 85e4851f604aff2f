/*
 * Maps a list index to the key that keySelector picks for the moment at that index; items must
 * match the list's item count.
 */
package cn.prilavik.chat.ui.screens.profile

import cn.prilavik.chat.data.model.Moment
import kotlin.jvm.functions.Function1

internal class MomentKey(
    private val keySelector: (Moment) -> Any,
    private val items: List<Moment>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return keySelector(items[index])
    }
}
