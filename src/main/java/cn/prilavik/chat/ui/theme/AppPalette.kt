package cn.prilavik.chat.ui.theme

import androidx.compose.ui.graphics.Color

/** 全量集中配色。UI 颜色只能从这里取。 */
data class AppPalette(
    val isDark: Boolean,
    // 主背景与表面
    val bg: Color,                 // 主背景
    val card: Color,               // 卡片/抽屉/顶栏/底栏面
    val field: Color,              // 输入框填充
    val surfaceSoft: Color,        // 搜索框等柔和表面
    val divider: Color,
    // 文字三级
    val textMain: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val nickname: Color,
    // 暖纸面摘要语义色（AI 摘要卡 / 枢纽 L3 专用）
    val creamBg: Color,           // 暖纸摘要卡 / 笔花光晕底
    val creamDeep: Color,         // 蘸墨 / 暖纸卡 / 枢纽 L1 底
    val creamSurface: Color,      // 枢纽 L3 面板/输入条底
    val creamAlt: Color,          // 枢纽 L3 并列面
    val creamBorder: Color,       // 枢纽 L3 描边
    val creamMuted: Color,        // 枢纽 L3 弱字
    val creamInk: Color,          // 枢纽 L3 墨字
    val creamQuote: Color,        // 枢纽 L3 落句
    val chipBg: Color,            // 副标签底
    val orangeSoft: Color,        // 淡橙底 / 主题卡高亮
    val pinnedBg: Color,          // 置顶卡淡底
    val pinnedRow: Color,         // 置顶会话行底
    val rowVipBg: Color,          // VIP 会话行底
    val rowPrettyBg: Color,       // 撩妹会话行底
    val badgeGoldBg: Color,       // 金色标签浅底
    val badgeGoldBorder: Color,
    val pillBorder: Color,        // 胶囊描边
    // 语义色
    val danger: Color,
    val dangerSoft: Color,        // 危险浅底
    val prettySoft: Color,        // 撩妹会话行头浅绛底
    val menuOverlay: Color,       // 头像抽屉遮罩
    // 用户页 Hero 渐变
    val heroGradient: List<Color>,
    val heroBorder: Color,
) {
    /** 最弱一级的文字色（页脚、说明），即 textTertiary。 */
    val textSubtle: Color get() = textTertiary
}
