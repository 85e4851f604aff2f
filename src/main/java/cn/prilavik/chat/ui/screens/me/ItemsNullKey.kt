package cn.prilavik.chat.ui.screens.me

/** Default per-item function for items(): yields null for every item. */
object ItemsNullKey : (Any?) -> Nothing? {
    /**
     * Gives null for any input, including null; the Nothing? return type allows no other value.
     */
    override fun invoke(it: Any?): Nothing? = null
}
