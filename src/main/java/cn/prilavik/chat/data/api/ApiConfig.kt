package cn.prilavik.chat.data.api

import java.net.URLEncoder

object ApiConfig {
    // 用户二维码前缀。
    const val QR_PREFIX = "prilavik://user/"
    // 群二维码前缀。payload 仅为纯数字群号。与 QR_PREFIX 前缀互斥，扫码端按前缀分流。
    const val GROUP_QR_PREFIX = "prilavik://group/"
    /**
     * The trailing slash is trimmed first so that a base ending in "/api/" still matches the
     * "/api" check below.
     */
    val API_BASE: String = cn.prilavik.chat.BuildConfig.API_BASE.trimEnd('/')

    // ORIGIN = API_BASE 去掉末尾 "/api" 段，即后端根地址（用于拼接相对路径）。
    val ORIGIN: String = if (API_BASE.endsWith("/api")) API_BASE.dropLast("/api".length) else API_BASE

    // WebSocket 端点。
    val WS_URL: String = ORIGIN.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws"

    // 官网根地址。
    val OFFICIAL_SITE: String = "https://chat.example"

    /**
     * 生成用户二维码内容（scheme + 数字ID）。
     */
    fun userQrContent(userId: Long): String {
        return "$QR_PREFIX$userId"
    }

    /**
     * 生成群二维码内容（scheme + 纯数字群号）。
     */
    fun groupQrContent(groupId: Long): String {
        return "$GROUP_QR_PREFIX$groupId"
    }

    /**
     * 将服务端返回的相对路径（如 /uploads/xxx.jpg）补全为绝对 URL。
     */
    fun absoluteUrl(raw: String?): String {
        val v = raw?.trim().orEmpty()
        // Null or blank input yields "", not ORIGIN.
        if (v.isEmpty()) return ""
        if (v.startsWith("http://") || v.startsWith("https://")) return v
        if (v.startsWith("/")) return "$ORIGIN$v"
        return "$ORIGIN/$v"
    }

    /**
     * 组装 WebSocket 连接 URL。
     *
     * 拼接基础 WebSocket 地址与用户身份凭证 Token。
     * 自动进行 URL 编码以确保特殊字符（如 '+', '/', '='）安全传输。
     * 自动判断基础地址是否已包含查询参数，决定使用 '?' 还是 '&' 连接 Token。
     *
     * @param token 用于 WebSocket 握手验证的用户身份令牌。
     * @return 完整的 WebSocket 连接字符串 (e.g. wss://host:port/ws?token=...)。
     */
    fun wsUrl(token: String): String {
        // URLEncoder applies form encoding, so a space becomes "+", not "%20".
        val encoded = URLEncoder.encode(token, "UTF-8")
        val separator = if (WS_URL.contains("?")) "&" else "?"
        return "$WS_URL${separator}token=$encoded"
    }
}
