/*
 * Wraps a single optional MomentDto, null when none is given.
 */
package cn.prilavik.chat.data.api

data class MomentWrapper(
    val moment: MomentDto? = null
)
