/*
 * Gives the lazy list a content type per index by calling contentType on items at that position.
 */
package cn.prilavik.chat.ui.screens.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ForwardItemsContentType7(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws when index is not a valid position in items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
