/*
 * Describes one feedback entry with its text, status and reply fields, plus three numeric
 * timestamps.
 */
package cn.prilavik.chat.data.api

import com.google.gson.JsonElement

/**
 * The images field stays a raw JsonElement, so this class fixes no shape for it; text fields
 * default to null and timestamps to zero.
 */
data class FeedbackDto(
    val id: Long = 0,
    val content: String? = null,
    val images: JsonElement? = null,
    val status: String? = null,
    val reply: String? = null,
    val adminReply: String? = null,
    val remark: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val handledAt: Long = 0
)
