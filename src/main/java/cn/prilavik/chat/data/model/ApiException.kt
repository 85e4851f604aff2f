package cn.prilavik.chat.data.model

/**
 * 平台统一错误:携带业务错误码、错误信息与 HTTP 状态码。
 */
class ApiException(
    val code: String,
    override val message: String,
    val httpStatus: Int = 0
) : Exception(message)
