/*
 * Holds a single ok flag that stays true unless false is passed.
 */
package cn.prilavik.chat.data.api

data class EmptyBody(val ok: Boolean = true)
