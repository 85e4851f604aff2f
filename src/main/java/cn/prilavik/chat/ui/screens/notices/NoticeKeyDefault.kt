package cn.prilavik.chat.ui.screens.notices

/**
 * Default content type for notice list items: always null.
 */
internal object NoticeKeyDefault : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
