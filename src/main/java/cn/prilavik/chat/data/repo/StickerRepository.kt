/*
 * Wraps the favourite-sticker endpoints of ApiClient, converting responses to Sticker models. Add
 * sends the URL as a site-relative path and omits non-positive sizes.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.ApiConfig
import cn.prilavik.chat.data.api.CreateStickerReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.Sticker

/** 收藏表情 */
class StickerRepository(private val api: ApiClient) {
  suspend fun list(): List<Sticker> = api.call { api.service.stickers() }.toModel()

  /**
   * Returns null when the response carries no sticker; a width or height of zero or less is sent
   * as null.
   */
  suspend fun add(url: String, width: Int? = null, height: Int? = null): Sticker? {
    return api.call {
      api.service.createSticker(
        CreateStickerReq(
          url = relativeUploadUrl(url),
          width = width?.takeIf { w -> w > 0 },
          height = height?.takeIf { h -> h > 0 },
        ),
      )
    }.sticker?.toModel()
  }

  suspend fun remove(id: Long) = api.callUnit { api.service.deleteSticker(id) }

  /** 将本站绝对地址转换为以 "/" 开头的相对地址，其他地址原样返回 */
  private fun relativeUploadUrl(url: String): String {
    val clean = url.trim()
    if (clean.startsWith("/")) return clean
    val origin = ApiConfig.ORIGIN.trimEnd('/')
    // With ORIGIN set to an origin O, the URL O + "/s/a.png" becomes "/s/a.png".
    return if (clean.startsWith("$origin/")) clean.removePrefix(origin) else clean
  }
}
