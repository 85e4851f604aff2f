/*
 * Key function that returns null for every argument it receives.
 */
package cn.prilavik.chat.ui.screens.chat

import kotlin.jvm.internal.Lambda

object DefaultItemKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = null
}
