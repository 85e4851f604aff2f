/*
 * Click callback that carries the whole item into the route rather than only its id.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

/**
 * 收藏列表 — 点击收藏项跳转到收藏详情.
 */
internal class OpenFavoriteDetailAction(
    private val nav: Navigator,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() {
        nav.push(Route.FavoriteDetail(item))
    }
}
