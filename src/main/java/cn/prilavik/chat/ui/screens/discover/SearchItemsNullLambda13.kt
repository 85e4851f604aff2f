package cn.prilavik.chat.ui.screens.discover

/** Default per-item `contentType`: no content type for any item. */
object SearchItemsNullLambda13 : (Any?) -> Nothing? {
    /**
     * A null result gives every item the same default content type.
     */
    override fun invoke(p: Any?): Nothing? = null
}
