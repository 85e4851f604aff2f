package cn.prilavik.chat.ui.screens.discover

/** Adapts a list's per-item `key` lambda to the index-taking form that `LazyListScope.items` expects. */
class SearchItemsKeyLambda6<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * ix must be within items, and each returned key must be unique.
     */
    override fun invoke(ix: Int): Any = key(items[ix])
}
