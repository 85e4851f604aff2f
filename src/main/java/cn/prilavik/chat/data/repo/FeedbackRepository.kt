/*
 * Submits feedback and lists past feedback through the API client's wrappers.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.FeedbackReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.FeedbackItem

class FeedbackRepository(private val api: ApiClient) {
    suspend fun submit(content: String, images: List<String>) {
        // callUnit is used because no response body is needed; submit returns Unit.
        api.callUnit {
            api.service.submitFeedback(FeedbackReq(content = content, images = images))
        }
    }

    suspend fun list(): List<FeedbackItem> {
        // The unwrapped response is converted to FeedbackItem models before returning.
        val data = api.call { api.service.feedbacks() }
        return data.toModel()
    }
}
