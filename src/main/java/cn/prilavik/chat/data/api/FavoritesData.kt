/*
 * Wraps a favorites list, possibly null, with a hasMore flag that defaults to false.
 */
package cn.prilavik.chat.data.api

data class FavoritesData(
    val favorites: List<FavoriteDto>? = null,
    val hasMore: Boolean = false
)
