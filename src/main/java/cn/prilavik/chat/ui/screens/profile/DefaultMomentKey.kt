/*
 * A one-argument function that ignores its input and always returns null.
 */
package cn.prilavik.chat.ui.screens.profile

import kotlin.jvm.functions.Function1

internal data object DefaultMomentKey : Function1<Any, Any?> {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
