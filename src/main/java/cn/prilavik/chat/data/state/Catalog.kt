/*
 * Holds the gift list in a StateFlow that starts empty, so readers see an empty list until the
 * first refresh succeeds.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.repo.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 礼物目录（靓号 / 会员礼物）：全量刷新时拉取并保留最近一次结果。 */
class Catalog(private val chat: ChatRepository) {

    private val _gifts = MutableStateFlow<List<GiftCatalogItem>>(emptyList())
    val gifts: StateFlow<List<GiftCatalogItem>> = _gifts.asStateFlow()

    suspend fun refresh() {
        // The list is replaced only on success; if giftCatalog throws, the previous list stays.
        _gifts.value = chat.giftCatalog()
    }
}
