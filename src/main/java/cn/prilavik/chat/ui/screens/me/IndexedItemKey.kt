package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.model.FavoriteItem

/**
 * 收藏列表 — 把按下标取 key 转换为对 `items[idx]` 调用 key 函数.
 */
class IndexedItemKey(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>,
) : (Int) -> Any {
    /**
     * Reads the list captured at construction; idx must be within its bounds.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
