/*
 * Accepts any item, ignores it, and always returns null.
 */
package cn.prilavik.chat.ui.screens.meeting

internal object CommentPanelItems1 : kotlin.jvm.functions.Function1<Any?, Void?> {

    override operator fun invoke(item: Any?): Void? {
        return null
    }
}
