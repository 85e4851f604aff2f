package cn.prilavik.chat.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 圆角 / 胶囊规范。全站圆角只能从这里取，禁止散落魔法数字。
 * 卡片/弹层圆角统一 16，底部弹层 20，对话框 24。
 */
object AppRadius {
    val card = 16.dp          // 卡片、弹层内容区、输入框
    val sheet = 20.dp         // 底部弹层（BottomSheet 圆角）
    val dialog = 24.dp        // 对话框
    /**
     * Compose clamps corners to half the shorter side, so shapes up to 100dp tall become full
     * pills.
     */
    val capsule = 50.dp       // 胶囊按钮、搜索框（全圆角）
    val button = 50.dp        // 按钮（胶囊形）

    // 头像圆角（方头像）：按尺寸大小分档
    val avatarList = 14.dp    // 列表/个人中心大头像
    val avatarChat = 12.dp    // 聊天气泡旁头像
    val avatarComment = 8.dp  // 评论区小头像
}
