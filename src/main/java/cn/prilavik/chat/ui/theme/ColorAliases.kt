package cn.prilavik.chat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/*
 * 小写名：页面按小写名导入的颜色与渐变，取值与 Color.kt 中的大写名相同。
 * 与大写名放在不同文件，因为 `bg` 与 `Bg` 在 JVM 上都编译成 getBg。
 */

/* === 固定色（明暗模式相同） === */
val orange: Color = Orange
val orangeDeep: Color = OrangeDeep
val green: Color = Green
val gold: Color = Gold
val prettyPurple: Color = PrettyPurple
val groupPrettyPurple: Color = GroupPrettyPurple
val adminPurple: Color = AdminPurple
/** 主色即品牌橙。 */
val primary: Color = Orange

/* === 渐变 === */
val brandGradient: Brush = BrandGradient
val vipGradient: Brush = VipGradient
val avatarGradient: Brush = AvatarGradient
val groupAvatarGradient: Brush = GroupAvatarGradient

/* === 色板色：从当前色板读取 === */
val isDark: Boolean @Composable get() = IsDark
val bg: Color @Composable get() = Bg
val cardWhite: Color @Composable get() = CardWhite
/** 面板表面即卡片面。 */
val surface: Color @Composable get() = CardWhite
val divider: Color @Composable get() = Divider
val dividerColor: Color @Composable get() = Divider
val textMain: Color @Composable get() = TextMain
val textPrimary: Color @Composable get() = TextMain
val textSecondary: Color @Composable get() = TextSecondary
val textTertiary: Color @Composable get() = TextTertiary
/** 提示字（箭头、占位）用三级文字色。 */
val textHint: Color @Composable get() = TextTertiary
val nicknameNormal: Color @Composable get() = NicknameNormal
val creamSurface: Color @Composable get() = CreamSurface
val creamBorder: Color @Composable get() = CreamBorder
val chipBg: Color @Composable get() = ChipBg
val orangeSoft: Color @Composable get() = OrangeSoft
val danger: Color @Composable get() = Danger
val dangerSoft: Color @Composable get() = DangerSoft
val prettySoft: Color @Composable get() = PrettySoft

/** 同一个色板的另一个名字：`LocalAppColors.current` 即当前 [AppPalette]。 */
val LocalAppColors: CompositionLocal<AppPalette> get() = LocalAppPalette
