/*
 * Call start request: peerId and a kind string, both required with no defaults.
 */
package cn.prilavik.chat.data.api

data class StartCallReq(val peerId: Long, val kind: String)
