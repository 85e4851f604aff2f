/*
 * Maps a list index to the key function's result for the item there; an out-of-range index throws.
 */
package cn.prilavik.chat.ui.screens.meeting

internal class CommentPanelItems2(private val `$key`: (kotlin.Any?) -> kotlin.Any, private val `$items`: List<Any?>) : kotlin.jvm.functions.Function1<Int, kotlin.Any?> {

    override operator fun invoke(index: Int): kotlin.Any? = `$key`.invoke(`$items`[index])
}
