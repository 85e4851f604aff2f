/*
 * Adapts a per-moment content type selector to the list's index-based lookup by passing
 * items[index] to it; an index outside items throws.
 */
package cn.prilavik.chat.ui.screens.profile

import cn.prilavik.chat.data.model.Moment
import kotlin.jvm.functions.Function1

internal class MomentContentType(
    private val contentType: (Moment) -> Any?,
    private val items: List<Moment>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
