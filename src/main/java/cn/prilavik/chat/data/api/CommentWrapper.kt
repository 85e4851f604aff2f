/*
 * Wraps a single optional CommentDto, which defaults to null when absent.
 */
package cn.prilavik.chat.data.api

data class CommentWrapper(val comment: CommentDto? = null)
