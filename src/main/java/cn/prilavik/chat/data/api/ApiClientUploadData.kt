package cn.prilavik.chat.data.api

import okhttp3.MultipartBody

/**
 * 上传动作：把 [part] 交给 service.upload，返回统一信封。
 */
internal fun ApiClient.uploadAction(
    part: MultipartBody.Part
): suspend () -> ApiEnvelope<UploadData> = { service.upload(part) }
