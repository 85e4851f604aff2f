/*
 * Turns a lazy-list index into a key by applying key to the item at that position.
 */
package cn.prilavik.chat.ui.screens.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ForwardItemsKey2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
