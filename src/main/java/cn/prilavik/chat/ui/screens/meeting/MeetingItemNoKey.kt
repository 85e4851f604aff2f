/*
 * Function object that ignores its argument and always returns null.
 */
package cn.prilavik.chat.ui.screens.meeting

object MeetingItemNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
