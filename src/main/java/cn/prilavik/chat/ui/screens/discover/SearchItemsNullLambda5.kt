package cn.prilavik.chat.ui.screens.discover

/** Default per-item `contentType`: no content type for any item. */
object SearchItemsNullLambda5 : (Any?) -> Nothing? {
    /**
     * Returning null puts all items under one shared default content type.
     */
    override fun invoke(p: Any?): Nothing? = null
}
