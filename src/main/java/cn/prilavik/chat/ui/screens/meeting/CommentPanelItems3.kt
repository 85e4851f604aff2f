/*
 * Maps a list index to the content-type function's result for the item there; an out-of-range
 * index throws.
 */
package cn.prilavik.chat.ui.screens.meeting

internal class CommentPanelItems3(private val `$contentType`: (kotlin.Any?) -> kotlin.Any, private val `$items`: List<Any?>) : kotlin.jvm.functions.Function1<Int, kotlin.Any?> {

    override operator fun invoke(index: Int): kotlin.Any? = `$contentType`.invoke(`$items`[index])
}
