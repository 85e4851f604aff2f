/*
 * Draws one lazy-list entry by reading the comment at the given index from the captured list and
 * passing it to CommentRow.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.MeetingComment

internal class CommentPanelItems4(private val `$items`: List<MeetingComment>) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int?, kotlin.Unit> {

    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int?): Unit {
        val comment = `$items`[index]
        // `0b1110 and 0` evaluates to 0, and the incoming changed value is not forwarded, so
        // CommentRow always receives 0 as its flags.
        CommentRow(comment, composer, 0b1110 and 0)
    }
}
