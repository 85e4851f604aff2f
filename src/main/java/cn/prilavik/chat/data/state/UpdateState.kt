package cn.prilavik.chat.data.state

/**
 * 应用更新状态.
 */
sealed interface UpdateState {

    /** 空闲. */
    data object Idle : UpdateState

    /** 下载中: percent 百分比 + 已下载/总字节数. */
    data class Downloading(
        val percent: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : UpdateState

    /** 安装中. */
    data object Installing : UpdateState

    /** 失败: 错误消息. */
    data class Failed(val message: String) : UpdateState
}
