/*
 * Carries comment text plus an optional reply target id, null by default.
 */
package cn.prilavik.chat.data.api

data class CommentCreateReq(val text: String, val replyToCommentId: Long? = null)
