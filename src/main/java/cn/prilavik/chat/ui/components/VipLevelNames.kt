package cn.prilavik.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** 服务端配置的会员等级名（等级 → 名称），由 MainActivity 按 AppState.vipLevelNames 提供。 */
val LocalVipLevelNames = staticCompositionLocalOf<Map<Int, String>> { emptyMap() }

/** 等级名：有配置用配置名，否则用 "V等级"（与 User.vipBadge 一致）。 */
@Composable
fun vipLevelName(level: Int): String = LocalVipLevelNames.current[level] ?: "V$level"
