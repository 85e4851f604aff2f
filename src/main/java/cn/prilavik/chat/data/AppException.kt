package cn.prilavik.chat.data

import cn.prilavik.chat.data.model.ApiException

/** 把任意异常转成可直接展示给用户的提示文案。 */
object AppException {
    /**
     * The server's (or ApiClient's default) message wins; a blank one falls back to the exception's
     * own message, then to a generic text.
     */
    fun messageOf(e: Throwable): String =
        (e as? ApiException)?.message?.takeIf { it.isNotBlank() }
            ?: e.message?.takeIf { it.isNotBlank() }
            ?: "操作失败，请稍后重试"
}
