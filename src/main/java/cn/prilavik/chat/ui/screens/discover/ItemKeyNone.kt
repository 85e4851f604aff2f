package cn.prilavik.chat.ui.screens.discover

/** Cached singleton returning null as the item content type in LazyColumn items { }. */
object ItemKeyNone : (Any?) -> Any? {
    /**
     * Null for every item puts all items in one shared reuse type.
     */
    override fun invoke(it: Any?): Any? = null
}
