package cn.prilavik.chat.ui.screens.me

/**
 * 收藏列表 — LazyColumn `items` 的默认 contentType 工厂, 对任意 item 都返回 null.
 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one default.
     */
    override fun invoke(item: Any?): Any? = null
}
