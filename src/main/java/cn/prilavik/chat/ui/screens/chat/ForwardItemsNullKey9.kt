/*
 * A single shared object whose function ignores its argument and always returns null.
 */
package cn.prilavik.chat.ui.screens.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ForwardItemsNullKey9 : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
