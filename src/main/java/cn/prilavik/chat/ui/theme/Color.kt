/*
 * Holds the app's colours in two layers: fixed brand, VIP and level colours plus gradient brushes
 * that do not change with the theme, and two AppPalette instances for light and dark built from
 * positional arguments. LocalAppPalette carries one palette down the composition and defaults to
 * the light one. The composable getters read their slot from it on each call. Because the local is
 * static, swapping the provided palette recomposes everything beneath the provider, not only the
 * readers. vipNicknameColor draws on both layers, taking fixed level colours and falling back to
 * the palette's nickname colour.
 */
package cn.prilavik.chat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * These plain top-level values do not go through LocalAppPalette, unlike the getters below. They
 * look the same in light and dark mode and can be read outside composition.
 */
val Orange = Color(0xFFFF8A1E)
val OrangeDeep = Color(0xFFF26A00)
/**
 * OrangeLight and OrangeEnd are the start and end stops of BrandGradient, so changing either one
 * recolours that brush as well.
 */
val OrangeLight = Color(0xFFFFB13D)
val OrangeEnd = Color(0xFFFF7A00)
val Green = Color(0xFF34C759)

/** VIP 专属配色 */
val Gold = Color(0xFFD9A21B)
/**
 * GoldLight is the first stop and Gold the second in VipGradient, so the VIP gradient runs from
 * GoldLight on the left to Gold on the right.
 */
val GoldLight = Color(0xFFF7D774)
val PrettyPurple = Color(0xFFE5484D)
/** 群 Pretty 标签用紫色 */
val GroupPrettyPurple = Color(0xFF7C4DFF)
val PrettyLight = Color(0xFFFF8F8A)

/** 管理员身份标签紫色 */
val AdminPurple = Color(0xFF7A5AF8)

val GoldRing = Color(0xFFF0C24B)
val GoldInk = Color(0xFF5B3B00)
val VipCardSub = Color(0xFFE7D6B4)
/** VIP 行高光条 */
val RowGoldLine = Color(0xFFEBCB78)
/** Pretty 行高光条 */
val RowPurpleLine = Color(0xFFFFC7C2)
/** 昵称 VIP 等级 LV1-4 渐进色 */
val VipNameLv1 = Color(0xFF3E7D2E)
/**
 * vipNicknameColor picks among these fixed level colours, and none of them depends on the current
 * theme.
 */
val VipNameLv2 = Color(0xFF2B5CA8)
val VipNameLv3 = Color(0xFFC0392B)
val VipNameLv4 = Color(0xFF8A6A00)

// ============================================================
// 主题色板：根据暗黑/明亮切换顶层语义色
// 参数按 AppPalette 构造函数顺序传入
// ============================================================

val lightPalette = AppPalette(
    false,
    Color(0xFFF7F7F8),
    Color(0xFFFFFFFF),
    Color(0xFFF7F7F8),
    Color(0xFFF4F4F6),
    Color(0xFFEFEFF2),
    Color(0xFF17171A),
    Color(0xFF8C8C92),
    Color(0xFFA8A8AE),
    Color(0xFF3A2618),
    Color(0xFFFFF8F0),
    Color(0xFFFFF1E1),
    Color(0xFFFFFCF7),
    Color(0xFFF4ECE2),
    Color(0xFFFFE8CE),
    Color(0xFF7C6A58),
    Color(0xFF5A3C1F),
    Color(0xFFF8F6F2),
    Color(0xFFF4F4F6),
    Color(0xFFFFF3E6),
    Color(0xFFFFF9F3),
    Color(0xFFF7E7D2),
    Color(0xFFFFF8E6),
    Color(0xFFFFF4F2),
    Color(0xFFFFF4D8),
    Color(0xFFEAC77A),
    Color(0xFFE3E3E8),
    Color(0xFFFF3B30),
    Color(0xFFFFECEB),
    Color(0xFFFFF0EE),
    Color(0xE6322418),
    listOf(Color(0xFFFFF3E2), Color(0xFFFFFBF6), Color(0xFFFFFFFF)),
    Color(0xFFFFE9D0)
)

/**
 * Every argument is positional and nearly all are Color, so a swapped pair still compiles and just
 * shows the wrong colour. The order must match the AppPalette constructor and lightPalette entry
 * by entry.
 */
val darkPalette = AppPalette(
    true,
    Color(0xFF0F0F12),
    Color(0xFF1C1C21),
    Color(0xFF26262C),
    Color(0xFF17171B),
    Color(0xFF2C2C33),
    Color(0xFFF2F2F5),
    Color(0xFFA0A0AA),
    Color(0xFF7C7C86),
    Color(0xFFF2F2F5),
    Color(0xFF221A12),
    Color(0xFF2A2118),
    Color(0xFF1C1C21),
    Color(0xFF26262C),
    Color(0xFF3A3026),
    Color(0xFFA79C8E),
    Color(0xFFF2DFC6),
    Color(0xFF222227),
    Color(0xFF232329),
    Color(0xFF2E2418),
    Color(0xFF231C14),
    Color(0xFF261E15),
    Color(0xFF2A2416),
    Color(0xFF2A1C1E),
    Color(0xFF3A2E17),
    Color(0xFF6B5320),
    Color(0xFF3A3A42),
    Color(0xFFFF6B63),
    Color(0xFF3A1D1B),
    Color(0xFF2A1C1E),
    Color(0xE62A2A31),
    listOf(Color(0xFF2A2016), Color(0xFF211B14), Color(0xFF1C1C21)),
    Color(0xFF33281C)
)

/** 提供当前主题色板给所有 @Composable 子节点 */
val LocalAppPalette = staticCompositionLocalOf { lightPalette }

/**
 * Each brush is built once, when this file's values are first initialised, and holds fixed
 * colours, so the gradients look the same in dark mode. horizontalGradient with no start or end
 * given stretches across the full width of whatever it fills.
 */
val BrandGradient: Brush = Brush.horizontalGradient(listOf(OrangeLight, OrangeEnd))

/** VIP 金色渐变 */
val VipGradient: Brush = Brush.horizontalGradient(listOf(GoldLight, Gold))

/** 金色竖向渐变 */
val GoldGradient: Brush = Brush.verticalGradient(
    listOf(Color(0xFFF9D976), Color(0xFFE0A526))
)

/** VIP 卡底色渐变（三色） */
val VipCardGradient: Brush = Brush.linearGradient(
    listOf(
        Color(0xFF2B2115),
        Color(0xFF3B2A15),
        Color(0xFF211A12)
    )
)

/** 头像渐变（浅橙→橙） */
val AvatarGradient: Brush = Brush.linearGradient(
    listOf(Color(0xFFFFC46B), Color(0xFFFF8A1E))
)

/** 群聊头像渐变（浅橙→深橙） */
val GroupAvatarGradient: Brush = Brush.linearGradient(
    listOf(Color(0xFFFFB13D), Color(0xFFF26A00))
)

/* === 主题色 getter：从当前色板读取 === */

val IsDark: Boolean @Composable get() = LocalAppPalette.current.isDark
/**
 * These getters read LocalAppPalette.current, so they only work inside composition and follow
 * whichever palette is provided. With no provider they return lightPalette values, because that is
 * the local's default.
 */
val Bg: Color @Composable get() = LocalAppPalette.current.bg
/**
 * Several getters are named differently from the palette field they read, such as CardWhite
 * reading card and PinnedRowColor reading pinnedRow. A rename in AppPalette therefore has to be
 * traced by field name, not by getter name.
 */
val CardWhite: Color @Composable get() = LocalAppPalette.current.card
val FieldBg: Color @Composable get() = LocalAppPalette.current.field
val SurfaceSoft: Color @Composable get() = LocalAppPalette.current.surfaceSoft
val Divider: Color @Composable get() = LocalAppPalette.current.divider

val TextMain: Color @Composable get() = LocalAppPalette.current.textMain
val TextSecondary: Color @Composable get() = LocalAppPalette.current.textSecondary
val TextTertiary: Color @Composable get() = LocalAppPalette.current.textTertiary

/** 普通昵称颜色 */
val NicknameNormal: Color @Composable get() = LocalAppPalette.current.nickname

val CreamBg: Color @Composable get() = LocalAppPalette.current.creamBg
val CreamDeep: Color @Composable get() = LocalAppPalette.current.creamDeep
val CreamSurface: Color @Composable get() = LocalAppPalette.current.creamSurface
val CreamAlt: Color @Composable get() = LocalAppPalette.current.creamAlt
val CreamQuote: Color @Composable get() = LocalAppPalette.current.creamQuote

val ChipBg: Color @Composable get() = LocalAppPalette.current.chipBg
val MenuOverlay: Color @Composable get() = LocalAppPalette.current.menuOverlay
val BadgeGoldBg: Color @Composable get() = LocalAppPalette.current.badgeGoldBg
val BadgeGoldBorder: Color @Composable get() = LocalAppPalette.current.badgeGoldBorder
val PillBorder: Color @Composable get() = LocalAppPalette.current.pillBorder

/**
 * Returns the raw colour stops rather than a Brush, so the caller chooses the gradient's direction
 * and type.
 */
val HeroGradient: List<Color> @Composable get() = LocalAppPalette.current.heroGradient
val HeroBorder: Color @Composable get() = LocalAppPalette.current.heroBorder
val CreamBorder: Color @Composable get() = LocalAppPalette.current.creamBorder
val CreamMuted: Color @Composable get() = LocalAppPalette.current.creamMuted
val CreamInk: Color @Composable get() = LocalAppPalette.current.creamInk
val OrangeSoft: Color @Composable get() = LocalAppPalette.current.orangeSoft

val PinnedBg: Color @Composable get() = LocalAppPalette.current.pinnedBg
val PinnedRowColor: Color @Composable get() = LocalAppPalette.current.pinnedRow

val RowVipBg: Color @Composable get() = LocalAppPalette.current.rowVipBg
val RowPrettyBg: Color @Composable get() = LocalAppPalette.current.rowPrettyBg

/**
 * Like every getter here, these resolve at the moment they are read. A Color copied into a value
 * kept outside composition would not follow a later switch of the provided palette.
 */
val Danger: Color @Composable get() = LocalAppPalette.current.danger
val DangerSoft: Color @Composable get() = LocalAppPalette.current.dangerSoft
val PrettySoft: Color @Composable get() = LocalAppPalette.current.prettySoft

/** 按 VIP 等级取昵称颜色，无等级时用普通昵称色 */
@Composable
fun vipNicknameColor(lv: Int): Color = when {
    // Branches are checked from top to bottom, so any level of 4 or above, such as 7, gets
    // VipNameLv4, while 0 or a negative level falls to the else branch. Only that fallback comes
    // from the current palette, and it is the reason the function must be @Composable.
    lv >= 4 -> VipNameLv4
    lv == 3 -> VipNameLv3
    lv == 2 -> VipNameLv2
    lv == 1 -> VipNameLv1
    else -> NicknameNormal
}
