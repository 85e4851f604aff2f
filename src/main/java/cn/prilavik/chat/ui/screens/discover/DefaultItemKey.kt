package cn.prilavik.chat.ui.screens.discover

// Default per-item lambda of items(): yields no value for any item
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to positional keys.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
