/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package cn.prilavik.chat.ui.screens.chat

import kotlin.jvm.internal.Lambda

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
