/*
 * Fetches the latest app version through the API client's call wrapper and converts the result to
 * an AppVersion model.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.AppVersion

class AppUpdateRepository(private val api: ApiClient) {
    suspend fun latest(): AppVersion = api.call { api.service.appVersion() }.toModel()
}
