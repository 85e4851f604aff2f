package cn.prilavik.chat.data.api

import cn.prilavik.chat.data.model.User

/**
 * 默认刷新结果回写回调（不做任何事），恒返回 false。
 */
internal val apiClientDenyAction: suspend (String, String, User, Long) -> Boolean =
    { _, _, _, _ -> false }
