package cn.prilavik.chat.ui.screens.discover

/** Adapts a list's per-item `contentType` lambda to the index-taking form that `LazyListScope.items`
 *  expects. */
class SearchItemsTypeLambda3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * ix must index into items; a null result means no content type.
     */
    override fun invoke(ix: Int): Any? = contentType(items[ix])
}
