package cn.prilavik.chat.ui.screens.discover

/** Adapts a list's per-item `contentType` lambda to the index-taking form that `LazyListScope.items`
 *  expects. */
class SearchItemsTypeLambda7<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * ix must be a valid index; null yields the default content type.
     */
    override fun invoke(ix: Int): Any? = contentType(items[ix])
}
