package cn.prilavik.chat.data.api

/**
 * 默认 token 过期回调（不做任何事）。
 */
internal val apiClientNoopTokenHandler: suspend (String) -> Unit = {}
