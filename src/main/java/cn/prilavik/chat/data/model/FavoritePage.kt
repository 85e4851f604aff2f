/*
 * Holds one page of favorites plus a hasMore flag for paging.
 */
package cn.prilavik.chat.data.model

data class FavoritePage(
    val favorites: List<FavoriteItem>,
    val hasMore: Boolean
)
